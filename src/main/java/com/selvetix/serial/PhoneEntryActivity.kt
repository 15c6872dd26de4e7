/*
 * Collects an 11-character phone number, asks send_otp.php to text a code, and on success opens
 * OtpVerifyActivity with that number. A separate link sends existing users straight to PIN login.
 * The button and spinner are toggled around the request so only one request runs at a time.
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

class PhoneEntryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_entry)
        val etPhone = findViewById<EditText>(R.id.etPhone)
        val btnSendOtp = findViewById<Button>(R.id.btnSendOtp)
        val tvLogin = findViewById<TextView>(R.id.tvLogin)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        // finish() drops this screen, so Back from PIN login does not return here.
        tvLogin.setOnClickListener { startActivity(Intent(this, PinLoginActivity::class.java)); finish() }
        btnSendOtp.setOnClickListener {
            val phone = etPhone.text.toString().trim()
            // The check is on the trimmed length only: a 10-character entry is rejected, and any
            // 11 characters pass.
            if (phone.length != 11 || phone.isEmpty()) { etPhone.error = "সঠিক ১১ সংখ্যার নম্বর দিন"; return@setOnClickListener }
            btnSendOtp.isEnabled = false; progressBar.visibility = View.VISIBLE
            lifecycleScope.launch {
                try {
                    val b = JSONObject(); b.put("phone", phone)
                    val res = ApiClient.post("send_otp.php", b)
                    runOnUiThread {
                        progressBar.visibility = View.GONE; btnSendOtp.isEnabled = true
                        // A reply missing "success" reads as false and falls through to the toast.
                        if (res.optBoolean("success")) {
                            val intent = Intent(this@PhoneEntryActivity, OtpVerifyActivity::class.java)
                            // This activity stays open, so Back from the OTP screen returns here
                            // to correct the number.
                            intent.putExtra("phone", phone); startActivity(intent)
                        } else Toast.makeText(this@PhoneEntryActivity, res.optString("message","OTP পাঠানো যায়নি"), Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    // The UI is restored on failure too, otherwise the button would stay disabled.
                    runOnUiThread { progressBar.visibility = View.GONE; btnSendOtp.isEnabled = true
                        Toast.makeText(this@PhoneEntryActivity, "নেটওয়ার্ক সমস্যা: ${e.message}", Toast.LENGTH_LONG).show() }
                }
            }
        }
    }
}
