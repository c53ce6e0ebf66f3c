package io.cloudx.sdk.internal.config

import android.os.Bundle

/** The bidders to initialize: each network's wire name and the extras its initializer gets. */
class AppLovinInitializationConfig(val bidders: List<Bidder>) {
    class Bidder(val networkName: String, val initExtras: Bundle = Bundle())
}
