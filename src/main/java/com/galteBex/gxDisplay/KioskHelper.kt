/*
 * Wraps Android device-administration, Wi-Fi and system-settings calls for a kiosk app that runs
 * as device owner. Wi-Fi work goes through WifiManager: saved WifiConfiguration entries below
 * Android 10 and network suggestions from 10 on, plus helpers that list, order, enable, force and
 * forget saved networks. Display setup writes the screen timeout and brightness mode through
 * DevicePolicyManager when the app is device owner, falls back to WRITE_SETTINGS, and reads the
 * timeout back to confirm it held. Other device-owner calls grant runtime permissions, set user
 * restrictions, pin the home activity, set an update window and can wipe the device. The
 * open*Settings methods try a list of intents in turn and show a Toast if none starts.
 */
package com.galteBex.gxDisplay

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.app.admin.SystemUpdatePolicy
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.os.UserManager
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Holds only the Context and keeps no other state, so each method looks up its system service on
 * every call and the methods can be called in any order.
 */
class KioskHelper(private val context: Context) {

    /**
     * Switches to an already added network. When the current id differs from the target, the
     * current network is removed first so the device does not fall back to it. The list is then
     * saved and the link dropped. The target is then enabled with attemptConnect true, which asks
     * the system to use it over the other saved networks. The result is the reconnect() outcome,
     * which only says the request was accepted, not that the link is up.
     */
    private fun connectToNetworkId(wm: WifiManager, networkId: Int): Boolean {
        val currentNetworkId = wm.connectionInfo?.networkId ?: -1
        // addNetwork returns the saved id when the target is already saved, which may be the current one.
        if (currentNetworkId != networkId) wm.removeNetwork(currentNetworkId)
        wm.saveConfiguration()
        wm.disconnect()
        wm.enableNetwork(networkId, true)
        return wm.reconnect()
    }

    /**
     * Both branches only hand the network to the system and log the outcome; neither waits for a
     * connection or reports success to the caller.
     */
    fun connectToWiFi(ssid: String, password: String) {
        Log.d("KioskHelper", "connectToWiFi  $ssid")
        val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // WifiConfiguration expects text values wrapped in double quotes. For example, SSID
            // Shop and key abc become "Shop" and "abc". Without the quotes, the SSID and key would
            // be read as hex.
            val wifiConfig = WifiConfiguration().apply {
                SSID = "\"$ssid\""
                preSharedKey = "\"$password\""
                allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            }
            val netId = wm.addNetwork(wifiConfig)
            // The Boolean from connectToNetworkId is dropped here, so a failed reconnect shows up
            // only in system logs, not in this class.
            if (netId != -1) { connectToNetworkId(wm, netId) } else {
                Log.e("KioskHelper", "connectToWiFi: addNetwork rejected the config for $ssid")
            }
        }
        else {
            Log.d("KioskHelper", "connectToWiFi Q $ssid")
            // From Android 10 on, a suggestion lets the system choose when to join the network. It
            // does not switch the connection right away, and a success status only means the
            // suggestion was accepted.
            val suggestion = WifiNetworkSuggestion.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(password)
                .build()

            val status = wm.addNetworkSuggestions(listOf(suggestion))
            if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                Log.d("KioskHelper", "STATUS_NETWORK_SUGGESTIONS_SUCCESS")
            } else {
                Log.e("KioskHelper", "NO STATUS_NETWORK_SUGGESTIONS_SUCCESS")
            }
        }
    }

    /**
     * All three permissions must be granted; missing any one makes forgetWifiNetwork do nothing at
     * all.
     */
    private fun checkPermissions() : Boolean {
        return (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * Matches against the quoted form that WifiConfiguration stores. It stops after the first
     * match, so only one saved entry with that SSID is removed per call. Missing permissions or a
     * SecurityException leave the saved list unchanged without telling the caller.
     */
    fun forgetWifiNetwork(ssid: String) {
        val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if  (checkPermissions()) {
            try {
                // Access to configuredNetworks is checked here, which is why only
                // SecurityException is caught around this block.
                val configuredNetworks: List<WifiConfiguration> = wm.configuredNetworks
                for (network in configuredNetworks) {
                    if (network.SSID == "\"$ssid\"") {
                        wm.removeNetwork(network.networkId)
                        wm.saveConfiguration()
                        wm.disconnect()
                        break
                    }
                }
            } catch (e: SecurityException) {
                Log.e("ForgetWifi", "SecurityException: mo wifi permissions", e)

            }
        }
    }

    /**
     * Drops whatever network is in use unless it already is the requested one, then hands the
     * requested network to connectToWiFi. Forgetting comes first so the old network is gone before
     * the new one is added.
     */
    fun connectToCerboWifi(cerboWifiSSID: String, cerboWifiPassword: String) {
        val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val connectionInfo = wm.getConnectionInfo()
        val currentSSID = connectionInfo.ssid

        // connectionInfo reports the SSID wrapped in quotes, so the requested name is quoted
        // before the compare; "Shop" matches only "\"Shop\"".
        if (currentSSID != "\"$cerboWifiSSID\"") {
            // forgetWifiNetwork adds the quotes itself
            forgetWifiNetwork(currentSSID.removePrefix("\"").removeSuffix("\""))
        }

        connectToWiFi(cerboWifiSSID, cerboWifiPassword)
    }

    // Returns true once the device keeps one of the requested screen-off timeouts.
    fun setupDisplay(): Boolean {
        // 5 * 60 * 1000 = 300000 ms and 10 * 60 * 1000 = 600000 ms. The five-minute value is tried
        // first; the ten-minute value is tried only when the first write fails or is not kept.
        val fiveMinutes = 5 * 60 * 1000
        val tenMinutes = 10 * 60 * 1000
        for (timeout in listOf(fiveMinutes, tenMinutes)) {
            if (applyDisplaySettings(timeout)) {
                // A write can succeed yet the device may store another value, so the timeout is
                // read back. If 300000 is written but 600000 is read, the loop moves on to the
                // ten-minute value.
                if (readScreenTimeout() == timeout) {
                    return true
                }
                Log.w("KioskHelper", "setupDisplay: device did not keep a ${timeout}ms timeout")
            }
        }
        return false
    }

    // Prefers the device-owner system setting; WRITE_SETTINGS is the fallback when that
    // path is unavailable or rejected.
    private fun applyDisplaySettings(screenTimeout: Int): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // setSystemSetting exists only from API 28 and only a device owner may call it. On older
        // versions, or for a non-owner, control goes straight to writeDisplaySettings.
        if (dpm.isDeviceOwnerApp(context.packageName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val admin = DeviceOwnerReceiver.getComponentName(context)
            try {
                dpm.setSystemSetting(admin, Settings.System.SCREEN_OFF_TIMEOUT, screenTimeout.toString())
                dpm.setSystemSetting(admin, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC.toString())
                // Returns true without reading anything back; setupDisplay does the check.
                return true
            } catch (e: Exception) {
                // Any exception here is logged and then falls through to the WRITE_SETTINGS path
                // instead of failing setupDisplay.
                Log.e("KioskHelper", "setupDisplay: setSystemSetting rejected", e)
            }
        }
        return writeDisplaySettings(screenTimeout)
    }

    private fun writeDisplaySettings(screenTimeout: Int): Boolean {
        // canWrite reports whether the user has allowed this app to modify system settings;
        // without that, putInt would throw, so the method returns false early.
        if (!Settings.System.canWrite(context)) {
            Log.w("KioskHelper", "setupDisplay: WRITE_SETTINGS not granted")
            return false
        }
        return try {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, screenTimeout)
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
            true
        } catch (e: Exception) {
            Log.e("KioskHelper", "setupDisplay: writing the settings failed", e)
            false
        }
    }

    /**
     * The -1 default applies when no value is stored; it never equals 300000 or 600000, so
     * setupDisplay treats a missing setting as not kept.
     */
    private fun readScreenTimeout(): Int =
        Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, -1)


    fun setupAsLauncher() {
        // make this app as your home launcher
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Persistent preferred activities are a device-owner feature; admin must name the receiver
        // that holds device-owner rights.
        val admin = ComponentName(context, DeviceOwnerReceiver::class.java)
        val homeActivity = ComponentName(context, MainActivity::class.java)
        // A home intent carries ACTION_MAIN with CATEGORY_HOME, and implicit starts add
        // CATEGORY_DEFAULT, so the filter lists both categories to match home launches.
        val intentFilter = IntentFilter(Intent.ACTION_MAIN)
        intentFilter.addCategory(Intent.CATEGORY_HOME)
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT)
        // Preferences that package already holds are cleared first, so the one added next for
        // MainActivity is not overridden by an older choice.
        dpm.clearPackagePersistentPreferredActivities(admin, "com.android.launcher")
        dpm.addPersistentPreferredActivity(admin, intentFilter, homeActivity)
    }

    fun openDisplaySettings() {
        // Tried in order until one starts. The second entry opens the main settings screen. The
        // fourth passes ":android:show_fragment" with a fragment class name, which some Settings
        // builds use to open that screen directly.
        val intents = listOf(
            Intent(Settings.ACTION_DISPLAY_SETTINGS),
            Intent(Settings.ACTION_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            Intent(Settings.ACTION_DISPLAY_SETTINGS),
            Intent(Settings.ACTION_SETTINGS)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(":android:show_fragment", "com.android.settings.DisplaySettings")
        )

        var success = false
        for (intent in intents) {
            try {
                Log.d("OpenDisplaySettings", "Attempting to start activity with intent: " + intent.action)
                // An entry without FLAG_ACTIVITY_NEW_TASK can throw when the context is not an
                // Activity. The catch absorbs that and the loop moves on to the next entry.
                ContextCompat.startActivity(context, intent, null)
                Log.d("OpenDisplaySettings", "Successfully started activity")
                success = true
                break
            } catch (e: Exception) {
                Log.e("OpenDisplaySettings", "Failed to start activity with intent: " + intent.action, e)
            }
        }

        // Runs only when every entry threw. The Toast is the last fallback, so the user still gets
        // a visible error.
        if (!success) {
            try {
                Log.d("OpenDisplaySettings", "Attempting to open general settings")
                val intent = Intent(Settings.ACTION_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                Log.d("OpenDisplaySettings", "Successfully opened general settings")
            } catch (e: Exception) {
                Log.e("OpenDisplaySettings", "Failed to open general settings", e)
                val message = "Error opening  display settings"
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Follows the same try-each-then-fallback pattern as openDisplaySettings, with the general
     * settings screen as every target.
     */
    fun openAndroidSettings() {
        val intents = listOf(
            Intent(Settings.ACTION_SETTINGS),
            Intent(Settings.ACTION_SETTINGS)
        )
        var success = false
        for (intent in intents) {
            try {
                Log.d("OpenAndroidSettings", "Attempting to start activity with intent: " + intent.action)
                ContextCompat.startActivity(context, intent, null)
                Log.d("OpenAndroidSettings", "Successfully started activity")
                success = true
                break
            } catch (e: Exception) {
                Log.e("OpenAndroidSettings", "Failed to start activity with intent: " + intent.action, e)
            }
        }

        if (!success) {
            try {
                Log.d("OpenAndroidSettings", "Attempting to open general settings (fallback)")
                val intent = Intent(Settings.ACTION_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                Log.d("OpenAndroidSettings", "Successfully opened general settings (fallback)")
            } catch (e: Exception) {
                Log.e("OpenAndroidSettings", "Failed to open general settings (fallback)", e)
                val message = "Error opening general settings"
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Follows the same pattern as openDisplaySettings, with Wi-Fi settings as the target and the
     * general settings screen as the fallback.
     */
    fun openWifiSettings() {
        val intents = listOf(
            Intent(Settings.ACTION_WIFI_SETTINGS),
            Intent(Settings.ACTION_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            Intent(Settings.ACTION_WIFI_SETTINGS),
            Intent(Settings.ACTION_SETTINGS)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(":android:show_fragment", "com.android.settings.wifi.WifiSettings")
         )

        var success = false
        for (intent in intents) {
            try {
                Log.d("OpenWifiSettings", "Attempting to start activity with intent: " + intent.action)
                ContextCompat.startActivity(context, intent, null)
                Log.d("OpenWifiSettings", "Successfully started activity")
                success = true
                break
            } catch (e: Exception) {
                Log.e("OpenWifiSettings", "Failed to start activity with intent: " + intent.action, e)
            }
        }

        if (!success) {
            try {
                Log.d("OpenWifiSettings", "Attempting to open general settings")
                val intent = Intent(Settings.ACTION_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                Log.d("OpenWifiSettings", "Successfully opened general settings")
            } catch (e: Exception) {
                Log.e("OpenWifiSettings", "Failed to open general settings", e)
                val message = "Error opening  Wi-Fi settings"
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * With active true, the only action is turning Wi-Fi on, and errors are just printed.
     * STAY_ON_WHILE_PLUGGED_IN is written only on the false path, where it is set to 0.
     */
    private fun enableStayOnWhilePluggedIn(active: Boolean) {
        val adminComponent = DeviceOwnerReceiver.getComponentName(context)
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (active) {
            try {
                keepWifiEnabled(true)
            } catch (e: SecurityException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            dpm.setGlobalSetting(
                adminComponent,
                Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                "0" // possible values: 0=disabled, 1=AC, 2=USB, 4=wireless
            )
        }
    }

    /**
     * Does nothing when enable is false or Wi-Fi is already on; it never turns Wi-Fi off.
     */
    private fun keepWifiEnabled(enable: Boolean) {
        val wifiMgr = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (enable && !wifiMgr.isWifiEnabled) {
            wifiMgr.setWifiEnabled(true)
        }
    }

    /**
     * Device-owner setup is applied in three steps: grant the listed permissions, clear the listed
     * restrictions, then add three restrictions.
     */
    fun setPermisions() {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, DeviceOwnerReceiver::class.java)

        // The grants and restriction changes run only for the device owner. The update-policy,
        // stay-on and status-bar calls below run outside this check.
        if (dpm.isDeviceOwnerApp(context.packageName)) {
            val permissions = listOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.REQUEST_INSTALL_PACKAGES,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE
            )

            for (permission in permissions) {
                // Each grant has its own try, so one rejected permission does not stop the rest
                // from being granted.
                try {
                    dpm.setPermissionGrantState(
                        admin,
                        context.packageName,
                        permission,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
                    )
                } catch (e: Exception) {
                    Log.e("KioskHelper", "Error setting permission $permission", e)
                }
            }
            val userRestrictions = listOf(
                UserManager.DISALLOW_CONFIG_WIFI,
                UserManager.DISALLOW_CONFIG_BRIGHTNESS,
                UserManager.DISALLOW_CONFIG_DATE_TIME,
                UserManager.DISALLOW_CONFIG_SCREEN_TIMEOUT,
                UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS,
                UserManager.DISALLOW_INSTALL_APPS,
                UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
                UserManager.DISALLOW_CONFIG_BRIGHTNESS,
                UserManager.DISALLOW_CONFIG_SCREEN_TIMEOUT
            )

            // Clearing these restrictions keeps Wi-Fi, brightness, screen timeout and the other
            // listed settings changeable, which connectToWiFi and setupDisplay rely on.
            for (restriction in userRestrictions){
                try {
                    dpm.clearUserRestriction(admin,  restriction)
                } catch (e: Exception) {
                    Log.e("KioskHelper", "Error clearing permission $restriction", e)
                }
            }

            // The three restrictions share one try, so if one addUserRestriction throws, the ones
            // after it are not added.
            try {
                dpm.addUserRestriction(admin, UserManager.DISALLOW_ADD_USER)
                dpm.addUserRestriction(admin, UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA)
                dpm.addUserRestriction(admin, UserManager.DISALLOW_CAMERA_TOGGLE)
            } catch (e: Exception) {
                Log.e("KioskHelper", "Error adding restriction", e)
            }
        }

        enableStayOnWhilePluggedIn(true)
        setUpdatePolicy(true)
        dpm.setStatusBarDisabled(admin, true)
    }

    private fun setUpdatePolicy(enable: Boolean) {
        val adminComponentName = DeviceOwnerReceiver.getComponentName(context)
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

        // With enable true, updates install only inside the daily window built from the companion
        // constants. With false, passing null clears any policy set earlier.
        if (enable)
            dpm.setSystemUpdatePolicy(
                adminComponentName,
                SystemUpdatePolicy.createWindowedInstallPolicy(OTA_WINDOW_START_MINUTES, OTA_WINDOW_END_MINUTES)
            )
        else
            dpm.setSystemUpdatePolicy(adminComponentName, null)
    }

    /**
     * Returns null when connectionInfo has no SSID. Only one leading and one trailing quote are
     * stripped.
     */
    fun getConnectedWifiSsid(): String? {
        val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // Android wraps a readable SSID in double quotes, on every version.
        return wm.connectionInfo.ssid?.removePrefix("\"")?.removeSuffix("\"")
    }

    /**
     * Turns null into an empty string so it can be used as a sort key, and strips one quote from
     * each end; "\"Shop\"" and "Shop" both become Shop.
     */
    private fun unquote(ssid: String?) = ssid?.removePrefix("\"")?.removeSuffix("\"") ?: ""

    // True only when the radio is actually associated with a network.
    fun isWifiAssociated(): Boolean {
        val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // A null connectionInfo counts as not associated.
        val info = wm.connectionInfo ?: return false
        // Both checks must pass: a valid network id and a finished supplicant handshake. A device
        // still authenticating has a state other than COMPLETED and returns false.
        return info.networkId != -1 && info.supplicantState == SupplicantState.COMPLETED
    }

    /**
     * Lists saved networks with the preferred SSID first and the provisioned SSID second. Any
     * other networks follow in the order the system returned them, and a SecurityException gives
     * an empty list.
     */
    fun getSavedWifiNetworks(
        preferredSsid: String? = null,
        provisionedSsid: String? = null,
    ): List<SavedWifiNetwork> {
        val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val configured = try {
            wm.configuredNetworks ?: emptyList()
        } catch (e: SecurityException) {
            Log.e("KioskHelper", "getSavedWifiNetworks: no access to saved networks", e)
            emptyList()
        }

        // Blank or null names are dropped, and distinct() runs after unquoting. So preferred
        // "Shop" and provisioned "\"Shop\"" collapse to the single entry Shop.
        val preferredOrder = listOfNotNull(
            preferredSsid?.takeIf { it.isNotBlank() },
            provisionedSsid?.takeIf { it.isNotBlank() },
        ).map { unquote(it) }.distinct()

        // sortedBy is stable. With order [Home, Shop] and saved [Shop, Other, Home], the keys are
        // 1, MAX and 0, and the result is Home, Shop, Other.
        return configured
            .sortedBy { preferredOrder.indexOf(unquote(it.SSID)).let { i -> if (i == -1) Int.MAX_VALUE else i } }
            .map { SavedWifiNetwork(networkId = it.networkId, ssid = unquote(it.SSID)) }
    }

    // Enables every saved network, then reconnects.
    fun enableAllSavedNetworks(): Boolean {
        val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return try {
            if (!wm.isWifiEnabled) {
                Log.d("KioskHelper", "enableAllSavedNetworks: wifi was off, enabling it")
                wm.isWifiEnabled = true
            }
            val configured = wm.configuredNetworks ?: emptyList()
            Log.d("KioskHelper", "enableAllSavedNetworks: enabling ${configured.size} network(s)")
            for (cfg in configured) {
                // attemptConnect false enables each network without disabling the others, so the
                // system can choose any of them when reconnect runs.
                wm.enableNetwork(cfg.networkId, false)
            }
            wm.reconnect()
        } catch (e: SecurityException) {
            Log.e("KioskHelper", "enableAllSavedNetworks: not permitted", e)
            false
        }
    }

    fun forceSavedWifiNetwork(network: SavedWifiNetwork): Boolean {
        val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return try {
            Log.d("KioskHelper", "forceSavedWifiNetwork: forcing ${network.ssid}")
            // attemptConnect true asks the system to join this network in preference to the other
            // saved ones. This reverses the effect of enableAllSavedNetworks until that method is
            // called again.
            wm.enableNetwork(network.networkId, true)
            wm.reconnect()
        } catch (e: SecurityException) {
            Log.e("KioskHelper", "forceSavedWifiNetwork: not permitted", e)
            false
        }
    }

    fun factoryReset() {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Flags 0 wipes user data with no extra options. The call needs device-owner or admin
        // rights and cannot be undone. From Android 14 on, wipeData refuses the system user; a
        // device owner wipes the whole device with wipeDevice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) dpm.wipeDevice(0) else dpm.wipeData(0)
    }

    /**
     * The window bounds are minutes after midnight, as createWindowedInstallPolicy takes them; 0
     * to 120 gives a two-hour install window each day.
     */
    companion object {
        private const val OTA_WINDOW_START_MINUTES = 0      // 00:00
        private const val OTA_WINDOW_END_MINUTES   = 120    // 02:00
    }
}
