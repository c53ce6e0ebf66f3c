/*
 * Holds the adapter version and the paired InMobi SDK version as constants.
 */
package io.cloudx.adapter.inmobi

const val AdapterVersion = "11.4.0.0"

const val InMobiSdkVersion = "11.4.0"
