/*
 * Signs the user in with a phone number and PIN, stores the returned token, name and phone in
 * serial_prefs, and opens the main screen. The button handler validates the input, disables itself
 * and shows the progress bar. It then posts the credentials to login.php in a lifecycleScope
 * coroutine. Success, a server refusal and an exception each hide the progress bar and re-enable
 * the button. BookingNameActivity reads the stored token from the same preferences for its
 * requests.
 */
package com.selvetix.serial

import android.content.Context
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

class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val etPhone = findViewById<EditText>(R.id.etPhone)
        val etPin   = findViewById<EditText>(R.id.etPin)
        val btnLogin = findViewById<Button>(R.id.btnLogin)
        val tvReg   = findViewById<TextView>(R.id.tvRegister)
        val progress = findViewById<ProgressBar>(R.id.progressBar)

        // The login screen finishes when registration opens, so back from there does not return
        // here.
        tvReg.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
            finish()
        }

        btnLogin.setOnClickListener {
            val phone = etPhone.text.toString().trim()
            val pin   = etPin.text.toString().trim()

            if (phone.isEmpty()) { etPhone.error = "মোবাইল নম্বর দিন"; return@setOnClickListener }
            // Only the length is checked, so any trimmed PIN of four or more characters passes.
            if (pin.length < 4)  { etPin.error = "PIN দিন"; return@setOnClickListener }

            // Disabling the button stops repeat taps from sending parallel login requests while
            // one is pending.
            btnLogin.isEnabled = false
            progress.visibility = View.VISIBLE

            lifecycleScope.launch {
                try {
                    val body = JSONObject().apply {
                        put("phone", phone)
                        put("pin",   pin)
                    }
                    val res = ApiClient.post("login.php", body)
                    runOnUiThread {
                        progress.visibility = View.GONE
                        btnLogin.isEnabled = true
                        if (res.optBoolean("success")) {
                            // getString throws when a key is absent. runOnUiThread runs inline on
                            // the main thread here, so that exception lands in the catch below and
                            // shows the network toast.
                            val token = res.getString("token")
                            val name  = res.getString("name")
                            // This shadows the typed phone, so the saved value is the one the
                            // server returns.
                            val phone = res.getString("phone")
                            getSharedPreferences("serial_prefs", Context.MODE_PRIVATE).edit()
                                .putString("token", token)
                                .putString("name",  name)
                                .putString("phone", phone)
                                .apply()
                            startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                            // finishAffinity closes this activity and those below it in the task,
                            // so back from the main screen cannot reach the login flow.
                            finishAffinity()
                        } else {
                            Toast.makeText(this@LoginActivity,
                                res.optString("message", "লগইন ব্যর্থ"),
                                Toast.LENGTH_LONG).show()
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        progress.visibility = View.GONE
                        btnLogin.isEnabled = true
                        Toast.makeText(this@LoginActivity,
                            "নেটওয়ার্ক সমস্যা: ${e.message}",
                            Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}
