/*
 * Shows the branded app name and forwards at once to ConnectActivity.
 */
package com.hrms.payroll.mobile

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.hrms.payroll.mobile.databinding.ActivitySplashBinding

/** Launcher: shows the organization's app name, then hands on to ConnectActivity. */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.splashName.text = Brand.appName(this)
        // ConnectActivity goes straight on to MainActivity when a server is saved.
        startActivity(Intent(this, ConnectActivity::class.java))
        // Finishing removes the splash from the back stack, so Back from a later screen never
        // returns to it.
        finish()
    }
}
