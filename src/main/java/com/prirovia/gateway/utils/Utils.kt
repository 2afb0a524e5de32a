/*
 * Helpers for the SDK's private SharedPreferences and for the device details sent when a broker is
 * set.
 */
package com.prirovia.gateway.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

object PreferenceHelper {
    fun getPreferences(context: Context, name: String): SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Writes one value under key, choosing the typed setter by the value's runtime type.
     */
    fun putValue(preferences: SharedPreferences, key: String, value: Any) {
        // apply commits asynchronously, so a read right after may still see the old value on
        // another instance.
        preferences.edit().apply {
            // Only String and Boolean are written; any other type leaves the edit empty, though
            // apply still runs.
            when (value) {
                is String -> putString(key, value)
                is Boolean -> putBoolean(key, value)
            }
        }.apply()
    }
}

/** The device that the broker is set on: its model and OS version. */
fun getDeviceInfo(context: Context) = mapOf(
    "model" to Build.MODEL,
    "osVersion" to Build.VERSION.RELEASE
)
