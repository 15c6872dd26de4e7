/*
 * Collects the patient's name and passes it to the mobile-number step, along with the doctor,
 * schedule and serial data received as intent extras. The token and a default name come from
 * serial_prefs. A main-thread Handler polls the next-serial endpoint every five seconds. Each
 * successful reply updates the on-screen line and the local serial values, so Next forwards the
 * numbers fetched last. onDestroy removes the pending poll.
 */
package com.selvetix.serial

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

// ─── Patient Name ───
class BookingNameActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var refreshRunnable: Runnable
    private var doctorId = 0
    private lateinit var tvSerialInfo: TextView
    private lateinit var token: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_name)

        doctorId = intent.getIntExtra("doctor_id", 0)
        val doctorName = intent.getStringExtra("doctor_name") ?: ""
        val scheduleId = intent.getIntExtra("schedule_id", 0)
        // These are vars because the refresh callback below overwrites them; missing extras give 0
        // for current and 1 for next.
        var currentSerial = intent.getIntExtra("current_serial", 0)
        var nextSerial = intent.getIntExtra("next_serial", 1)
        token = getSharedPreferences("serial_prefs", Context.MODE_PRIVATE).getString("token", "") ?: ""
        val myName = getSharedPreferences("serial_prefs", Context.MODE_PRIVATE).getString("name", "") ?: ""

        val tvDoc = findViewById<TextView>(R.id.tvDoctorName)
        tvDoc.text = doctorName
        tvSerialInfo = findViewById(R.id.tvCurrentSerial)
        tvSerialInfo.text = "চলমান সিরিয়াল: $currentSerial | আপনার হবে: $nextSerial"

        val etName = findViewById<EditText>(R.id.etPatientName)
        etName.setText(myName)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnNext).setOnClickListener {
            val name = etName.text.toString().trim()
            // Whitespace-only input trims to empty, so it gets a field error and no screen is
            // started.
            if (name.isEmpty()) { etName.error = "রোগীর নাম দিন"; return@setOnClickListener }
            val intent = Intent(this, BookingMobileActivity::class.java).apply {
                putExtra("doctor_id", doctorId)
                putExtra("doctor_name", doctorName)
                putExtra("schedule_id", scheduleId)
                putExtra("patient_name", name)
                putExtra("current_serial", currentSerial)
                putExtra("next_serial", nextSerial)
            }
            startActivity(intent)
        }

        // Auto refresh serial every 5 seconds
        refreshRunnable = object : Runnable {
            override fun run() {
                lifecycleScope.launch {
                    // Any exception from the request or its JSON is swallowed, so a failed poll
                    // just leaves the last numbers showing.
                    try {
                        val res = ApiClient.get("get_next_serial.php?doctor_id=$doctorId", token)
                        runOnUiThread {
                            // A reply without a true success flag changes nothing; a missing
                            // current or next key would read as 0.
                            if (res.optBoolean("success")) {
                                currentSerial = res.optInt("current")
                                nextSerial    = res.optInt("next")
                                tvSerialInfo.text = "চলমান সিরিয়াল: $currentSerial | আপনার হবে: $nextSerial"
                            }
                        }
                    } catch (_: Exception) {}
                }
                // This is rescheduled right after the coroutine is launched, not after the reply,
                // so polling goes on whatever the outcome, and a reply slower than 5000 ms can
                // overlap the next request.
                handler.postDelayed(this, 5000)
            }
        }
        handler.postDelayed(refreshRunnable, 5000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This drops the pending poll so the loop stops; a request already in flight belongs to
        // lifecycleScope, which is cancelled on destroy.
        handler.removeCallbacks(refreshRunnable)
    }
}
