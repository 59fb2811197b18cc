package com.galteBex.gxDisplay

import android.content.Context
import android.content.SharedPreferences

class PinManager(context: Context) {
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)

    fun savePin(pin: String) {
        // apply() writes asynchronously, so the PIN may not be on disk yet when this returns.
        sharedPreferences.edit().putString("PIN", pin).apply()
    }

    fun getPin(): String? {
        return sharedPreferences.getString("PIN", null)
    }

    fun isPinSet(): Boolean {
        // Set means any PIN is stored; its value is not checked.
        return sharedPreferences.getString("PIN", null) != null
    }
}
