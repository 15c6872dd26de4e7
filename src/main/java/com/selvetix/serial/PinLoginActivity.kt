/*
 * Signs a user in with a phone number and PIN. A "phone" extra, if present, prefills the phone
 * field. A tap on login checks that both fields are filled, then posts them to login_with_pin.php
 * through ApiClient on a lifecycle-scoped coroutine. On a success response, the token, name and
 * phone go into the "serial_prefs" preferences, and MainActivity is started as a fresh task. The
 * login button stays disabled and the spinner visible until the request ends, whether it succeeds,
 * fails or throws. The register link replaces this screen with PhoneEntryActivity.
 */
package com.selvetix.serial

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class PinLoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_login)

        val prefillPhone = intent.getStringExtra("phone") ?: ""

        val etPhone    = findViewById<EditText>(R.id.etPhone)
        val etPin      = findViewById<EditText>(R.id.etPin)
        val btnLogin   = findViewById<Button>(R.id.btnLogin)
        val tvRegister = findViewById<TextView>(R.id.tvRegister)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)

        if (prefillPhone.isNotEmpty()) etPhone.setText(prefillPhone)

        tvRegister.setOnClickListener {
            startActivity(Intent(this, PhoneEntryActivity::class.java))
            // Finishing here means pressing back from PhoneEntryActivity does not return to this
            // login screen.
            finish()
        }

        btnLogin.setOnClickListener {
            // Both values are trimmed, so whitespace-only input counts as empty and fails the
            // checks below.
            val phone = etPhone.text.toString().trim()
            val pin   = etPin.text.toString().trim()

            if (phone.isEmpty()) { etPhone.error = "ফোন নম্বর দিন"; return@setOnClickListener }
            if (pin.isEmpty())   { etPin.error   = "PIN দিন";        return@setOnClickListener }

            // Disabling the button stops repeated taps from sending duplicate login requests; both
            // result paths below enable it again.
            btnLogin.isEnabled = false
            progressBar.visibility = View.VISIBLE

            lifecycleScope.launch {
                try {
                    val body = JSONObject().apply {
                        put("phone", phone)
                        put("pin",   pin)
                    }
                    val res = ApiClient.post("login_with_pin.php", body)

                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        btnLogin.isEnabled = true
                        // A response without "success" reads as false and takes the failure
                        // branch.
                        if (res.optBoolean("success")) {
                            // getString, unlike optString, throws if the response lacks "token",
                            // "name" or "phone", so a success response must carry all three.
                            getSharedPreferences("serial_prefs", MODE_PRIVATE).edit()
                                .putString("token", res.getString("token"))
                                .putString("name",  res.getString("name"))
                                .putString("phone", res.getString("phone"))
                                .apply()
                            val intent = Intent(this@PinLoginActivity, MainActivity::class.java)
                            // NEW_TASK together with CLEAR_TASK empties the back stack, so
                            // pressing back from MainActivity cannot return to this screen, and no
                            // finish() call is needed.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(intent)
                        } else {
                            // When the response has no "message", the fixed fallback text is shown
                            // instead.
                            Toast.makeText(this@PinLoginActivity, res.optString("message","লগইন ব্যর্থ"), Toast.LENGTH_LONG).show()
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        btnLogin.isEnabled = true
                        // The exception's message is put into the toast text, so an exception
                        // without a message shows "null".
                        Toast.makeText(this@PinLoginActivity, "নেটওয়ার্ক সমস্যা: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}
