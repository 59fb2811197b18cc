package com.galteBex.gxDisplay

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo

// Whether the tablet is allowed to turn with the device.
fun Activity.applyAutorotateSetting() {
    // Landscape by default. Full-sensor rotation applies only once setAutorotate is stored as
    // true.
    requestedOrientation = if (getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
            .getBoolean("setAutorotate", false)
    ) ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
    else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
}
