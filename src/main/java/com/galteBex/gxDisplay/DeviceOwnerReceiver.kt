/*
 * Handles device-admin callbacks for the app as device owner. When provisioning completes, it
 * copies the GX URL, address, serial and Wi-Fi details from the provisioning admin extras into the
 * DeviceOwnerPrefs preferences that ConnectionManager reads. It then sets the app up as launcher
 * through KioskHelper. The other callbacks log lock-task changes and, in onReceive, the result of
 * a package install. A missing or empty extra leaves any value already stored under that key
 * unchanged.
 */
package com.galteBex.gxDisplay

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.PersistableBundle
import android.util.Log
import androidx.core.content.edit

class DeviceOwnerReceiver : DeviceAdminReceiver() {

    private val TAG = "DeviceOwnerReceiver"

    override fun onProfileProvisioningComplete(
        context: Context,
        intent: Intent,
    ) {
        Log.d(TAG, "onProfileProvisioningComplete")

        super.onProfileProvisioningComplete(context, intent)

        // Retrieve persistable extras from the intent
        val extras =
            intent.getParcelableExtra<PersistableBundle>(
                DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
            )
        // This is the same preferences file that ConnectionManager and DeviceRegistry read, so the
        // cerboURL and cerboIP keys written here become the local GX target.
        val sharedPref =
            context.getSharedPreferences(
                "DeviceOwnerPrefs",
                Context.MODE_PRIVATE,
            )

        val cerboURL = extras?.getString("cerboURL")
        if (cerboURL != null) {
            // The URL is logged through redactedUrl, so a session token in its fragment does not
            // reach the log.
            Log.d(TAG, "Cerbo URL: ${redactedUrl(cerboURL)}")

            if (cerboURL.isNotEmpty()) {
                sharedPref.edit {
                    putString("cerboURL", cerboURL)
                }
            }
        }
        val cerboIP = extras?.getString("cerboIP")
        if (cerboIP != null && cerboIP.isNotEmpty()) {
            sharedPref.edit {
                putString("cerboIP", cerboIP)
            }
        }

        val cerboSERIAL = extras?.getString("cerboSERIAL")
        if (cerboSERIAL != null && cerboSERIAL.isNotEmpty()) {
            sharedPref.edit {
                putString("cerboSERIAL", cerboSERIAL)
            }
        }

        // A missing value becomes an empty string here, so one isEmpty check covers both an absent
        // and a blank extra.
        val cerboWifiSSID = extras?.getString("cerboWifiSSID") ?: ""
        if (cerboWifiSSID.isNotEmpty()) {
            sharedPref.edit {
                putString("cerboWifiSSID", cerboWifiSSID)
            }
        }

        val cerboWifiPassword = extras?.getString("cerboWifiPassword") ?: ""
        if (cerboWifiPassword.isNotEmpty()) {
            sharedPref.edit {
                putString("cerboWifiPassword", cerboWifiPassword)
            }
        }

        // Set the app as the launcher
        val kioskHelper = KioskHelper(context)
        kioskHelper.setupAsLauncher()

    }

    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        Log.d(TAG, "App is device owner")
    }

    override fun onDisabled(context: Context, intent: Intent) {
        super.onDisabled(context, intent)
    }

    override fun onDisableRequested(context: Context, intent: Intent): CharSequence? {
        return super.onDisableRequested(context, intent)
    }

    override fun onLockTaskModeEntering(context: Context, intent: Intent, pkg: String) {
        super.onLockTaskModeEntering(context, intent, pkg)
        Log.d(TAG,"onLockTaskModeEntering")
    }

    override fun onLockTaskModeExiting(context: Context, intent: Intent) {
        super.onLockTaskModeExiting(context, intent)
        Log.d(TAG,"onLockTaskModeExiting")
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        // Only broadcasts carrying an install status are handled here; any other broadcast is only
        // passed to super.
        if (intent.hasExtra(PackageInstaller.EXTRA_STATUS)) {
            // The STATUS_FAILURE default means a status that cannot be read as an int is logged as
            // a failed install.
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)

            if (status == PackageInstaller.STATUS_SUCCESS) {
                Log.d(TAG,"APK installed")
            } else {
                Log.e(TAG,"APK install failed: $message")
            }
        }
    }

    companion object {

        /** Return the [ComponentName] of this admin receiver */
        fun getComponentName(context: Context): ComponentName {
            return ComponentName(context.applicationContext, DeviceOwnerReceiver::class.java)
        }
    }

}
