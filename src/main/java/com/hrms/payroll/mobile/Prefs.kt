/*
 * Saves and reads one server URL in a private SharedPreferences file; clear wipes every key in
 * that file, not only the URL.
 */
package com.hrms.payroll.mobile

import android.content.Context

/** Server URL persisted across launches. Tiny wrapper over SharedPreferences. */
object Prefs {
    private const val FILE = "hrms_prefs"
    private const val KEY_BASE_URL = "base_url"

    /**
     * Returns null when no URL has been saved, or after clear.
     */
    fun getBaseUrl(context: Context): String? =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_BASE_URL, null)

    /**
     * apply updates the in-memory value at once and writes to disk later.
     */
    fun setBaseUrl(context: Context, url: String) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY_BASE_URL, url).apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
