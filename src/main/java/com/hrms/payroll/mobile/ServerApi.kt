package com.hrms.payroll.mobile

import android.content.Context
import android.webkit.CookieManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Calls `/dashboard/generic_handler` actions directly instead of through a WebView.
 *
 * The session cookie from the WebView's CookieManager is reused on a plain
 * [HttpURLConnection], and the server replies `{status, result:{data}}`.
 *
 * It returns `Result.LoggedOut` rather than throwing when the session is gone, so
 * the caller can send the user back through the login screen.
 */
object ServerApi {

    sealed class Result {
        class Ok(val data: JSONObject) : Result()
        /** No saved server, 401 or a redirect. Caller should re-login. */
        object LoggedOut : Result()
        /** Network error, bad response, or the server answered `status:false`. */
        object Failed : Result()
    }

    /** Blocking — call off the main thread. */
    fun call(
        c: Context,
        action: String,
        params: Map<String, String> = emptyMap(),
        post: Boolean = false,
        timeoutMs: Int = 15_000
    ): Result {
        val base = Prefs.getBaseUrl(c) ?: return Result.LoggedOut
        return try {
            // POST bodies are sent as application/x-www-form-urlencoded.
            val all = mapOf("action" to action) + params
            // Keys from params come after "action", and Map plus lets a later key win, so a params
            // entry named "action" replaces it. For example, action "x" with params {"id" to "5"}
            // encodes as "action=x&id=5".
            val encoded = all.entries.joinToString("&") { (k, v) ->
                URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
            }
            val url = URL(if (!post) "$base/dashboard/generic_handler?$encoded"
                          else "$base/dashboard/generic_handler")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                // Redirects are not followed, so a 3xx reaches the code check below as LoggedOut
                // instead of being followed to a page that would not parse as JSON.
                instanceFollowRedirects = false
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                setRequestProperty("X-Requested-With", "XMLHttpRequest")
                // With no cookie stored for base, the header is left out.
                CookieManager.getInstance().getCookie(base)?.let { setRequestProperty("Cookie", it) }
            }
            if (post) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // Method and headers are set before the output stream is opened.
                conn.outputStream.use { it.write(encoded.toByteArray(Charsets.UTF_8)) }
            }
            // A network failure here surfaces as IOException and ends as an unreported Failed.
            val code = conn.responseCode
            // A body that is not read is not kept open.
            if (code != 200) conn.disconnect()
            // Redirects are treated like a 401: the session has ended.
            if (code == 401 || code in 300..399) return Result.LoggedOut
            if (code != 200) {
                CrashReporting.nonFatal(c, "http|$action|$code", "ServerApi $action returned HTTP $code")
                return Result.Failed
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            // A missing "status" reads as false, so it counts as a failure.
            if (!json.optBoolean("status")) {
                // A logical failure with a 200; record it.
                CrashReporting.nonFatal(c, "status|$action", "ServerApi $action: ${json.optString("msg")}")
                return Result.Failed
            }
            // A missing result or data gives an empty object, so Ok never holds null.
            val data = json.optJSONObject("result")?.optJSONObject("data") ?: JSONObject()
            Result.Ok(data)
        } catch (_: IOException) {
            // Network failures are not reported.
            Result.Failed
        } catch (e: Exception) {
            // The key includes the exception class, so different exception types are recorded
            // separately.
            CrashReporting.nonFatal(c, "ex|$action|${e.javaClass.simpleName}",
                "ServerApi $action failed unexpectedly", e)
            Result.Failed
        }
    }
}
