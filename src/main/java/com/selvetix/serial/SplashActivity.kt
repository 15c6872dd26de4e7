/*
 * Chooses the first screen from the token that sign-in stores in serial_prefs; a missing value and
 * an empty value both count as signed out.
 */
package com.selvetix.serial

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** The launcher: a stored session opens the home screen, none opens phone entry. */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val token = getSharedPreferences("serial_prefs", MODE_PRIVATE).getString("token", "") ?: ""
        val next = if (token.isNotEmpty()) MainActivity::class.java else PhoneEntryActivity::class.java
        startActivity(Intent(this, next))
        // Finishing keeps the splash off the back stack.
        finish()
    }
}
