package com.hrms.payroll.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * In-app updater: reads the "update" block of the server config, offers the
 * update, downloads the APK and hands it to the system installer.
 *
 * The last known version info is cached per server, so a forced update can
 * be shown again without a network check. Each version is offered once
 * unless the check is manual or the update is forced via min_version_code.
 *
 * JSON contract:
 *   "update": {
 *      "version_code": 12, "version_name": "1.3",
 *      "min_version_code": 0, "apk_path": <path appended to the base URL>
 *   }
 */
object UpdateChecker {

    private const val FILE = "hrms_update"
    // Re-check interval while the app runs.
    private const val CHECK_EVERY_MS = 60L * 60L * 1000L

    @Volatile private var dialog: AlertDialog? = null
    @Volatile private var downloading = false
    /** An update parked while the "install unknown apps" permission is
     *  switched on in system settings; resumed in checkIfDue once granted. */
    @Volatile private var awaitingPermission: Info? = null

    private fun prefs(c: Context) =
        c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** installed app's version code */
    fun installedCode(c: Context): Long {
        val pi = c.packageManager.getPackageInfo(c.packageName, 0)
        return PackageInfoCompat.getLongVersionCode(pi)
    }

    fun installedName(c: Context): String =
        c.packageManager.getPackageInfo(c.packageName, 0).versionName.orEmpty()

    // ---- call sites --------------------------------------------------

    /** A launch resets the due timer and triggers one background check. */
    fun checkOnLaunch(a: Activity) {
        val base = Prefs.getBaseUrl(a) ?: return
        // Resetting the timer at launch keeps checkIfDue from starting a second check right after
        // this one.
        prefs(a).edit().putLong("last|$base", System.currentTimeMillis()).apply()
        check(a, manual = false)
    }

    /** only checks when the interval is due (or a permission was just
     *  granted if we were waiting on the install source) */
    fun checkIfDue(a: Activity) {
        val base = Prefs.getBaseUrl(a) ?: return

        // resume a parked update after the user allowed installs in settings
        val pending = awaitingPermission
        if (pending != null && canInstall(a)) {
            awaitingPermission = null
            // Forced is recomputed from the installed code, which may have changed while the user
            // was in settings.
            startUpdate(a, pending, pending.min > installedCode(a))
            return
        }

        // a cached forced update is shown again without a network check
        cached(a, base)?.let {
            // This runs before the interval test, so a cached forced update reappears on every
            // checkIfDue call, even offline.
            if (installedCode(a) < it.min) {
                show(a, it, forced = true)
                return
            }
        }

        val last = prefs(a).getLong("last|$base", 0)
        // With the one-hour interval (3,600,000 ms), a check 30 minutes after the last one returns
        // here.
        if (System.currentTimeMillis() - last < CHECK_EVERY_MS) return
        prefs(a).edit().putLong("last|$base", System.currentTimeMillis()).apply()
        check(a, manual = false)
    }

    fun check(a: Activity, manual: Boolean) {
        val base = Prefs.getBaseUrl(a) ?: return
        Thread {
            val cfg = FirebaseConfig.fetch(base)
            // An update block counts only with version_code above zero and a non-blank apk_path;
            // otherwise info is null and the cached entry is removed below.
            val info = (cfg?.optJSONObject("update")
                ?.takeIf { it.optLong("version_code") > 0 && it.optString("apk_path").isNotBlank() })
                ?.let { parse(base, it) }

            // Cache what the server says, independent of the installed version.
            if (cfg != null) prefs(a).edit().apply {
                putLong("last|$base", System.currentTimeMillis())
                if (info != null) putString("info|$base", info.raw())
                else remove("info|$base")
                apply()
            }

            a.runOnUiThread {
                // The check can finish after the activity is gone, and a dialog must not be shown
                // on a dead window.
                if (a.isFinishing || a.isDestroyed) return@runOnUiThread
                val installed = installedCode(a)
                when {
                    cfg == null ->
                        if (manual) toast(a, R.string.update_check_failed)
                    info == null ->
                        if (manual) toast(a, R.string.update_unavailable)
                    installed < info.min -> show(a, info, forced = true)
                    installed < info.code -> {
                        // The alerted flag is keyed by version code only, and it is set before
                        // showing, so a non-forced version is offered automatically just once.
                        // Manual checks ignore the flag.
                        if (manual || !prefs(a).getBoolean("alerted|${info.code}", false)) {
                            prefs(a).edit().putBoolean("alerted|${info.code}", true).apply()
                            show(a, info, forced = false)
                        }
                    }
                    else -> {
                        // up to date: drop any downloaded copy
                        File(a.cacheDir, "updates").deleteRecursively()
                        if (manual) Toast.makeText(a,
                            a.getString(R.string.update_up_to_date, installedName(a)),
                            Toast.LENGTH_LONG).show()
                    }
                }
            }
        }.start()
    }

    private class Info(
        val code: Long,
        val name: String,
        val min: Long,
        val apkUrl: String
    )

    private fun parse(base: String, j: JSONObject) = Info(
        code = j.optLong("version_code", 0),
        name = j.optString("version_name"),
        min = j.optLong("min_version_code", 0),
        apkUrl = base.trimEnd('/') + j.optString("apk_path")
    )

    /** Serializes the parsed info for the per-server cache. */
    private fun Info.raw(): String = JSONObject().apply {
        put("version_code", code)
        put("version_name", name)
        put("min_version_code", min)
        // The full download URL is stored under "apk_path", so cached() reads it back as apkUrl
        // directly; feeding this JSON to parse() would prepend the base URL a second time.
        put("apk_path", apkUrl)
    }.toString()

    private fun cached(c: Context, base: String): Info? {
        val s = prefs(c).getString("info|$base", null) ?: return null
        return runCatching {
            val j = JSONObject(s)
            // getLong and getString throw on a missing key; runCatching turns an incomplete or
            // corrupt cache entry into "nothing cached".
            Info(
                j.getLong("version_code"),
                j.optString("version_name"),
                j.optLong("min_version_code"),
                j.getString("apk_path")
            )
        }.getOrNull()
    }

    private fun toast(c: Context, res: Int) =
        Toast.makeText(c, res, Toast.LENGTH_LONG).show()

    // ---- dialog + download -------------------------------------------

    private fun show(a: Activity, info: Info, forced: Boolean) {
        // Only one update dialog at a time, and none while a download runs; the dismiss listener
        // clears the slot, and a dialog left on a destroyed activity, which reports no dismissal,
        // holds it no longer.
        if (dialog?.ownerActivity?.isDestroyed == false || downloading) return

        val b = AlertDialog.Builder(a)
            .setTitle(if (forced) R.string.update_required_title else R.string.update_title)
            .setMessage(if (forced) a.getString(R.string.update_required_message, info.name)
                else a.getString(R.string.update_message, info.name, installedName(a)))
            .setCancelable(!forced)
            .setPositiveButton(R.string.update_now) { _, _ -> startUpdate(a, info, forced) }
        // A forced dialog has no "later" button and cannot be cancelled, so updating is the only
        // way out.
        if (!forced) b.setNegativeButton(R.string.update_later, null)

        val d = b.create()
        d.setOnDismissListener { dialog = null }
        d.setOwnerActivity(a)
        d.show()
        dialog = d
    }

    /** Whether this app may install packages (always true before API 26). */
    private fun canInstall(c: Context) =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || c.packageManager.canRequestPackageInstalls()

    private fun startUpdate(a: Activity, info: Info, forced: Boolean) {
        if (!canInstall(a)) {
            // Parked before the user is sent to settings; checkIfDue resumes it once installs are
            // allowed.
            awaitingPermission = info
            val b = AlertDialog.Builder(a)
                .setTitle(R.string.update_allow_title)
                .setMessage(a.getString(R.string.update_allow_message, Brand.appName(a)))
                .setCancelable(!forced)
                .setPositiveButton(R.string.prompt_open_settings) { _, _ ->
                    a.startActivity(Intent(
                        android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${a.packageName}")))
                }
            if (!forced) b.setNegativeButton(R.string.update_later, null)
            b.show()
            return
        }
        download(a, info, forced)
    }

    private fun download(a: Activity, info: Info, forced: Boolean) {
        downloading = true
        val bar = LinearProgressIndicator(a).apply {
            isIndeterminate = true
            max = 100
        }
        val label = TextView(a).apply {
            setText(R.string.update_downloading)
            textSize = 16f
        }
        val pad = (24 * a.resources.displayMetrics.density).toInt()
        val wrap = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, pad, pad, pad)
            addView(label)
            addView(bar, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = pad / 2 })
        }
        val progress = AlertDialog.Builder(a)
            .setView(wrap)
            .setCancelable(false) // no escape mid-download
            .create()
        progress.show()

        Thread {
            val dir = File(a.cacheDir, "updates").apply { mkdirs() }
            val out = File(dir, "HRMS-Mobile.apk")
            val error: Int? = try {
                // Removes a leftover file from an earlier attempt before writing a new one.
                out.delete()
                val conn = URL(info.apkUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 15000
                conn.readTimeout = 30000
                val code = conn.responseCode
                if (code != 200) { conn.disconnect(); throw IOException("HTTP $code") }
                // This is -1 when the server sends no length; then no percentage is computed and
                // the bar stays indeterminate.
                val total = conn.contentLengthLong
                conn.inputStream.use { inp ->
                    FileOutputStream(out).use { outp ->
                        val buf = ByteArray(65536)
                        var done = 0L
                        var lastPct = -1
                        while (true) {
                            val n = inp.read(buf)
                            if (n < 0) break
                            outp.write(buf, 0, n)
                            done += n
                            if (total > 0) {
                                // For example, 3,000,000 of 12,000,000 bytes gives 25; lastPct
                                // limits UI posts to one per whole-percent change.
                                val pct = (done * 100 / total).toInt()
                                if (pct != lastPct) {
                                    lastPct = pct
                                    a.runOnUiThread {
                                        bar.isIndeterminate = false
                                        bar.setProgressCompat(pct, true)
                                    }
                                }
                            }
                        }
                    }
                }
                conn.disconnect()
                // never hand the installer a foreign package or a downgrade
                val pi = a.packageManager.getPackageArchiveInfo(out.absolutePath, 0)
                // The file must carry this app's package name and be no older than the advertised
                // version code.
                when {
                    pi == null || pi.packageName != a.packageName ->
                        R.string.update_bad_file
                    PackageInfoCompat.getLongVersionCode(pi) < info.code ->
                        R.string.update_bad_file
                    else -> null
                }
            } catch (_: Exception) {
                // Any failure, including a non-200 status thrown above, is reported as a failed
                // download.
                R.string.update_download_failed
            }

            a.runOnUiThread {
                // State is reset before the finishing check, so a closed activity never leaves
                // downloading stuck at true.
                downloading = false
                runCatching { progress.dismiss() }
                if (a.isFinishing || a.isDestroyed) return@runOnUiThread
                if (error != null) {
                    out.delete()
                    toast(a, error)
                    // The earlier dialog is already dismissed and downloading is false, so show()
                    // can offer the forced update again.
                    if (forced) show(a, info, forced = true) // retry path
                    return@runOnUiThread
                }
                val uri = FileProvider.getUriForFile(
                    a, "${a.packageName}.fileprovider", out
                )
                a.startActivity(Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // Without this grant the installer cannot read the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                })
            }
        }.start()
    }
}
