package com.ralnelio.invoice.global

import android.content.Context

/**
 * Small string values kept on the device in one preferences file.
 */
object MySharedPreferences {

    private const val PREFERENCES_NAME = "invoice_preferences"

    fun putData(context: Context, key: String, value: String) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    // A missing key reads as "".
    fun getData(context: Context, key: String): String =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, "") ?: ""
}
