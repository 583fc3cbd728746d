package com.hrms.payroll.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

/**
 * Per-tenant organization name, cached per base URL, used for the displayed
 * app name and the home-screen shortcut.
 */
object Brand {

    private const val FILE = "hrms_brand"
    private fun prefs(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Each base URL has its own key, so tenants never see each other's names.
     */
    private fun key(baseUrl: String) = "org|$baseUrl"

    /** This URL's organization name, or null when none is stored. */
    fun orgName(c: Context): String? =
        Prefs.getBaseUrl(c)?.let { prefs(c).getString(key(it), null) }?.ifBlank { null }

    /** "Acme HRMS", or the bare product name when no organization name is stored. */
    fun appName(c: Context): String {
        val org = Prefs.getBaseUrl(c)?.let { prefs(c).getString(key(it), null) }
        // For example, the stored name "Acme" gives "Acme HRMS".
        return if (org.isNullOrBlank()) c.getString(R.string.app_name) else "$org HRMS"
    }

    private fun askedKey(baseUrl: String) = "pin_asked|$baseUrl"

    /**
     * Offer a home-screen shortcut once per tenant, only when an organization
     * name is known.
     */
    fun offerPinShortcut(activity: Activity) {
        // These early returns don't mark the offer as asked, so it comes back once a name is
        // known.
        val base = Prefs.getBaseUrl(activity) ?: return
        if (orgName(activity) == null) return
        if (prefs(activity).getBoolean(askedKey(base), false)) return
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(activity)) return
        // Remember that we asked, whatever the answer.
        prefs(activity).edit().putBoolean(askedKey(base), true).apply()
        AlertDialog.Builder(activity)
            .setTitle(R.string.pin_title)
            .setMessage(activity.getString(R.string.pin_message, appName(activity)))
            .setPositiveButton(R.string.pin_add) { _, _ -> pinShortcut(activity) }
            .setNegativeButton(R.string.perm_not_now, null)
            .show()
    }

    /** Request a pinned shortcut for the current tenant. */
    fun pinShortcut(c: Context): Boolean {
        val base = Prefs.getBaseUrl(c) ?: return false
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(c)) return false
        val label = appName(c)
        // The ID comes from the base URL, so repeat requests for one tenant target the same
        // shortcut.
        val shortcut = ShortcutInfoCompat.Builder(c, "hrms-${base.hashCode()}")
            .setShortLabel(label)
            .setLongLabel(label)
            .setIcon(IconCompat.createWithResource(
                c, R.mipmap.ic_launcher))
            .setIntent(Intent(c, MainActivity::class.java)
                .setAction(Intent.ACTION_MAIN))
            .build()
        // The result says whether the request was sent, not whether the user pinned it.
        return ShortcutManagerCompat.requestPinShortcut(c, shortcut, null)
    }

    /** Store the organization name for [baseUrl]. Blank clears. */
    fun update(c: Context, baseUrl: String, orgName: String?) {
        // A null or whitespace-only name removes the stored entry.
        val org = orgName?.trim().orEmpty()
        val e = prefs(c).edit()
        if (org.isEmpty()) e.remove(key(baseUrl)) else e.putString(key(baseUrl), org)
        e.apply()
    }
}
