package com.galteBex.gxDisplay

import android.util.Log

// Where the broker traffic stands. The page reports it through the gxwatch://
// scheme, see NextPlusNavigationDelegate.
object MqttWatch {

    // Whether we have seen broker traffic; once set it stays set.
    @Volatile
    var observed: Boolean = false
        private set

    // How long ago an update last arrived from the broker, in milliseconds,
    // -1 until we see one.
    @Volatile
    var sinceLastMs: Long = -1
        private set

    // How many sockets the page reported.
    @Volatile
    var sockets: Int = 0
        private set

    // Whether the dashboard currently shows.
    @Volatile
    var pageVisible: Boolean = false
        private set

    fun record(observedNow: Boolean, sinceMs: Long, socketCount: Int, pageVisible: Boolean = true) {
        this.pageVisible = pageVisible
        if (observedNow && !observed) Log.d("GeckoViewDebug", "MQTT watch armed, broker traffic seen on $socketCount socket(s)")
        if (observedNow) observed = true
        sinceLastMs = sinceMs
        sockets = socketCount
    }

    // Clears the age of the last update.
    fun forget() {
        // Leaves observed, sockets and pageVisible as they are.
        sinceLastMs = -1
    }
}
