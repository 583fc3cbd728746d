/*
 * Lets the app start only once a server URL is saved. If Prefs already holds one, the screen
 * forwards straight to MainActivity. Otherwise it shows a form whose button rejects empty input,
 * normalizes the typed address, saves it to Prefs and then forwards.
 */
package com.hrms.payroll.mobile

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

/** First-run screen shown when no server URL is saved. */
class ConnectActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked before setContentView, so an already-configured launch never inflates the form.
        if (Prefs.getBaseUrl(this) != null) {
            goToMain()
            return
        }
        setContentView(R.layout.activity_server_config)

        val urlInput = findViewById<TextInputEditText>(R.id.urlInput)
        val connectButton = findViewById<MaterialButton>(R.id.connectButton)
        connectButton.setOnClickListener {
            val raw = urlInput.text?.toString()?.trim().orEmpty()
            if (raw.isEmpty()) {
                Toast.makeText(this, R.string.server_config_error_empty, Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }
            val normalized = normalizeUrl(raw) ?: run {
                Toast.makeText(this, R.string.server_config_error_invalid, Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }
            Prefs.setBaseUrl(this, normalized)
            goToMain()
        }
    }

    /** Strips trailing slashes, prepends https:// when the scheme is missing. Returns null if unusable. */
    private fun normalizeUrl(raw: String): String? {
        var url = raw
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://$url"
        }
        url = url.trimEnd('/')
        val hostPart = url.substringAfter("://", "")
        if (hostPart.isBlank()) return null
        return url
    }

    private fun goToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes this screen from the back stack, so Back from MainActivity does not
        // return to the form.
        finish()
    }
}
