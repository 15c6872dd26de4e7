/*
 * Finishes registration by taking the phone, name and address passed from the previous screen and
 * asking for a PIN twice. It sends all four values to complete_registration.php through ApiClient.
 * A success response supplies the token, name and phone, which are stored in "serial_prefs" under
 * the same keys the PIN login uses. MainActivity then replaces the whole task. On a failure or
 * exception, a toast is shown and the user stays here to try again. The complete button is
 * disabled while the request runs.
 */
package com.selvetix.serial

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class PinSetupActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_setup)

        // A missing extra becomes an empty string and is sent to the server as is, without a
        // check.
        val phone   = intent.getStringExtra("phone") ?: ""
        val name    = intent.getStringExtra("name")  ?: ""
        val address = intent.getStringExtra("address") ?: ""

        val etPin        = findViewById<EditText>(R.id.etPin)
        val etPinConfirm = findViewById<EditText>(R.id.etPinConfirm)
        val btnComplete  = findViewById<Button>(R.id.btnComplete)
        val progressBar  = findViewById<ProgressBar>(R.id.progressBar)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        btnComplete.setOnClickListener {
            val pin  = etPin.text.toString().trim()
            val pinC = etPinConfirm.text.toString().trim()

            // Only the length is checked here, after trimming: "123" is rejected and "1234"
            // passes.
            if (pin.length < 4)  { etPin.error = "কমপক্ষে ৪ সংখ্যার PIN দিন"; return@setOnClickListener }
            // Both entries are compared after trimming, so "1234 " and "1234" count as a match.
            if (pin != pinC)     { etPinConfirm.error = "PIN মিলছে না"; return@setOnClickListener }

            // This prevents duplicate registration requests while one is in flight; both outcome
            // paths below enable the button again.
            btnComplete.isEnabled = false
            progressBar.visibility = View.VISIBLE

            lifecycleScope.launch {
                try {
                    val body = JSONObject().apply {
                        put("phone",   phone)
                        put("name",    name)
                        put("address", address)
                        put("pin",     pin)
                    }
                    val res = ApiClient.post("complete_registration.php", body)

                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        btnComplete.isEnabled = true

                        if (res.optBoolean("success")) {
                            // These are the same preference keys PinLoginActivity writes, so
                            // registering and logging in leave the same session state behind.
                            getSharedPreferences("serial_prefs", MODE_PRIVATE).edit()
                                .putString("token", res.getString("token"))
                                .putString("name",  res.getString("name"))
                                .putString("phone", res.getString("phone"))
                                .apply()
                            Toast.makeText(this@PinSetupActivity, "রেজিস্ট্রেশন সম্পন্ন!", Toast.LENGTH_SHORT).show()
                            val intent = Intent(this@PinSetupActivity, MainActivity::class.java)
                            // Clearing the task also removes ProfileSetupActivity and this screen
                            // from the back stack.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(intent)
                        } else {
                            // When the response has no "message", the fixed fallback text is shown
                            // instead.
                            Toast.makeText(this@PinSetupActivity, res.optString("message","সমস্যা হয়েছে"), Toast.LENGTH_LONG).show()
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        btnComplete.isEnabled = true
                        Toast.makeText(this@PinSetupActivity, "নেটওয়ার্ক সমস্যা: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}
