package com.dorletro.pointme.sdk.prefs

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.dorletro.pointme.sdk.offline.config.PNMSDK

/**
 * Small helpers around the SDK's SharedPreferences. The preferences are the default ones of the
 * Context given to PNMSDK.initDataModule, so that must have run first.
 */
object PrefsManager {

    @Suppress("DEPRECATION")
    fun providePrefs(): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(PNMSDK.getContext())

    /**
     * Null when the key is not set.
     */
    fun getStringValue(prefs: SharedPreferences, key: String): String? =
        prefs.getString(key, null)

    /**
     * False when the key is not set.
     */
    fun getBooleanValue(prefs: SharedPreferences, key: String): Boolean =
        prefs.getBoolean(key, false)

    /**
     * Stores a String, Int, Long, Float or Boolean under the key; other values are ignored.
     */
    fun put(prefs: SharedPreferences, key: String, value: Any?) {
        val editor = prefs.edit()
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is Boolean -> editor.putBoolean(key, value)
        }
        editor.apply()
    }
}
