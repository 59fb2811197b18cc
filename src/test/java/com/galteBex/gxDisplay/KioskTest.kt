package com.galteBex.gxDisplay

import android.content.Intent
import android.content.pm.ServiceInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What KioskHelper and the foreground service do for the jobs MainActivity runs as a kiosk. */
@RunWith(RobolectricTestRunner::class)
class KioskTest {
    @Test
    fun wakeUpServiceRunsInForegroundWithNotification() {
        val service = Robolectric.buildService(WakeUpForegroundService::class.java, Intent()).create().startCommand(0, 1).get()
        val shadow = shadowOf(service)
        assertEquals(1, shadow.lastForegroundNotificationId)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service.foregroundServiceType)
        assertEquals("GX display", shadow.lastForegroundNotification.extras.getString("android.title"))
    }
}
