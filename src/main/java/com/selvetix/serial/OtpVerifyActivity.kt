/*
 * Verifies a one-time code for the phone number handed over in the "phone" extra. Verify posts the
 * phone and the typed code to verify_otp.php, then opens PIN login or profile setup depending on
 * the reply. Resend posts the phone again to send_otp.php. Both requests run in lifecycleScope
 * coroutines and switch back with runOnUiThread before touching views or showing toasts.
 */
package com.selvetix.serial

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class OtpVerifyActivity : AppCompatActivity() {
    /**
     * Set once in onCreate before any listener can run, so lateinit is never read uninitialised;
     * both requests reuse it.
     */
    private lateinit var phone: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp_verify)
        // A missing extra becomes an empty string rather than null, so requests still go out, just
        // with an empty phone.
        phone = intent.getStringExtra("phone") ?: ""
        val tvPhoneInfo = findViewById<TextView>(R.id.tvPhoneInfo)
        val etOtp = findViewById<EditText>(R.id.etOtp)
        val btnVerify = findViewById<Button>(R.id.btnVerify)
        val tvResend = findViewById<TextView>(R.id.tvResend)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        tvPhoneInfo.text = "$phone নম্বরে OTP পাঠানো হয়েছে"
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        tvResend.setOnClickListener {
            // Resend has no busy state, so each tap launches its own request.
            lifecycleScope.launch {
                try {
                    val b = JSONObject(); b.put("phone", phone)
                    val res = ApiClient.post("send_otp.php", b)
                    // optBoolean defaults to false, so a reply with no "success" key is treated as
                    // a failure and shows the server message or the fallback text.
                    runOnUiThread {
                        if (res.optBoolean("success")) Toast.makeText(this@OtpVerifyActivity, "OTP আবার পাঠানো হয়েছে", Toast.LENGTH_SHORT).show()
                        else Toast.makeText(this@OtpVerifyActivity, res.optString("message","OTP পাঠানো যায়নি"), Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    runOnUiThread { Toast.makeText(this@OtpVerifyActivity, "নেটওয়ার্ক সমস্যা: ${e.message}", Toast.LENGTH_LONG).show() }
                }
            }
        }
        btnVerify.setOnClickListener {
            val otp = etOtp.text.toString().trim()
            // Only the trimmed length is checked: "12345" is rejected here, while six non-digit
            // characters are sent to the server.
            if (otp.length != 6) { etOtp.error = "৬ সংখ্যার OTP দিন"; return@setOnClickListener }
            // Disabling the button blocks a second submit while a request is in flight; both the
            // reply path and the catch block re-enable it.
            btnVerify.isEnabled = false; progressBar.visibility = View.VISIBLE
            lifecycleScope.launch {
                try {
                    val b = JSONObject(); b.put("phone", phone); b.put("otp", otp)
                    val res = ApiClient.post("verify_otp.php", b)
                    runOnUiThread {
                        progressBar.visibility = View.GONE; btnVerify.isEnabled = true
                        if (res.optBoolean("success")) {
                            // A missing "registered" flag counts as false, so such a user is sent
                            // to profile setup.
                            if (res.optBoolean("registered", false)) {
                                // Already registered — go to PIN login
                                val intent = Intent(this@OtpVerifyActivity, PinLoginActivity::class.java)
                                intent.putExtra("phone", phone); intent.putExtra("from_otp", true)
                                startActivity(intent)
                            } else {
                                val intent = Intent(this@OtpVerifyActivity, ProfileSetupActivity::class.java)
                                intent.putExtra("phone", phone)
                                startActivity(intent)
                            }
                            // Runs after either branch, so Back from the next screen skips the OTP
                            // step.
                            finish()
                        } else Toast.makeText(this@OtpVerifyActivity, res.optString("message","OTP ভুল"), Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    // Exceptions from the request or from parsing land here; the spinner and
                    // button are restored before the error toast.
                    runOnUiThread { progressBar.visibility = View.GONE; btnVerify.isEnabled = true
                        Toast.makeText(this@OtpVerifyActivity, "নেটওয়ার্ক সমস্যা: ${e.message}", Toast.LENGTH_LONG).show() }
                }
            }
        }
    }
}
