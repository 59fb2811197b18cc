package com.galteBex.gxDisplay

import android.content.Context
import android.content.SharedPreferences

/**
 * The user's answer on automatic updates, and the single place it is read and written.
 */
object AutoUpdate {

    /**
     * The same file name is opened by DeviceOwnerReceiver and DeviceRegistry, so renaming it here
     * alone would split the stored values.
     */
    private const val PREFS = "DeviceOwnerPrefs"

    // The key the answer is stored under.
    private const val KEY_ANSWER = "autoUpdateEnabled"

    // The older, inverted flag; still read when no answer has been stored yet.
    private const val KEY_LEGACY = "noAutoupdate"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * This is true once setEnabled has run, even if the answer was no. A legacy flag on its own
     * does not count as asked.
     */
    fun hasBeenAsked(context: Context): Boolean =
        prefs(context).contains(KEY_ANSWER)

    /**
     * Whether updates run on their own. Without a stored answer this follows the legacy flag,
     * and is enabled when that flag is not set either.
     */
    fun isEnabled(context: Context): Boolean {
        val prefs = prefs(context)
        // A stored answer always wins; the old record is only used when there is no answer yet.
        if (prefs.contains(KEY_ANSWER)) return prefs.getBoolean(KEY_ANSWER, true)
        // For example, legacy flag true gives false, and no legacy flag gives true.
        return !prefs.getBoolean(KEY_LEGACY, false)
    }

    /**
     * `commit` rather than `apply`, so the value is written before this returns.
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit()
            .putBoolean(KEY_ANSWER, enabled)
            // Written as well, so the legacy flag stays consistent with the answer.
            .putBoolean(KEY_LEGACY, !enabled)
            .commit()
    }
}
