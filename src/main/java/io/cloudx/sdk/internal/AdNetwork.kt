/*
 * Names the bidding networks by wire name; fromNetworkName gives null for an unknown name, and
 * "google_waterfall" gives GoogleWaterfall.
 */
package io.cloudx.sdk.internal

/** A bidding network; [networkName] is its wire name. */
enum class AdNetwork(val networkName: String) {
    CloudX("cloudx"),
    GoogleWaterfall("google_waterfall"),
    InMobi("inmobi"),
    DigitalTurbine("digital_turbine");

    companion object {
        fun fromNetworkName(name: String): AdNetwork? = entries.firstOrNull { it.networkName == name }
    }
}

enum class AdType { Banner, MREC, Interstitial, Rewarded, Native }
