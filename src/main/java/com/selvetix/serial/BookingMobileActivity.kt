/*
 * Runs a two-step serial booking screen for one doctor. It shows the running and next serial
 * numbers, sends an OTP to an 11-character phone number, then posts that OTP with the booking
 * details and opens BookingSuccessActivity on success. Doctor, schedule, patient and starting
 * serial values arrive as intent extras, while the token and the login phone come from the
 * "serial_prefs" preferences. A main-looper Handler re-fetches the serial every 5 seconds, and
 * typing in or touching the phone field restarts that cycle with an immediate fetch. A one-shot
 * location lookup fills latitude and longitude, which the confirm request sends only if they
 * arrived in time.
 */
package com.selvetix.serial

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource

import kotlinx.coroutines.launch

import org.json.JSONObject

class BookingMobileActivity : AppCompatActivity() {

    /**
     * Defaults to 0 when the caller passes no "current_serial" extra. fetchSerial overwrites it
     * together with nextSerial, and only when the server reports success.
     */
    private var currentSerial: Int = 0
    private var nextSerial: Int = 1
    private var doctorId: Int = 0
    /**
     * These stay null until the location request succeeds with a non-null fix. While they are
     * null, the confirm request leaves out latitude and longitude.
     */
    private var currentLat: Double? = null
    private var currentLng: Double? = null
    /**
     * Set before each fetch starts and cleared when it ends. A timer tick or keystroke during a
     * request is dropped instead of starting a second, overlapping request.
     */
    private var isRefreshing = false
    /**
     * Read once in onCreate and passed to every ApiClient call in this screen.
     */
    lateinit var token: String
    private lateinit var tvSerialInfo: TextView
    /**
     * Bound to the main looper, so the refresh runnable and its rescheduling run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Assigned in onCreate before any listener can fire. triggerRefresh and onDestroy cancel
     * pending posts through this same instance.
     */
    private lateinit var refreshRunnable: Runnable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_mobile)

        doctorId        = intent.getIntExtra("doctor_id", 0)
        val doctorName  = intent.getStringExtra("doctor_name") ?: ""
        val scheduleId  = intent.getIntExtra("schedule_id", 0)
        val patientName = intent.getStringExtra("patient_name") ?: ""
        // Missing extras give 0 and 1, so the header reads current 0 and next 1 until the first
        // successful fetch.
        currentSerial   = intent.getIntExtra("current_serial", 0)
        nextSerial      = intent.getIntExtra("next_serial", 1)
        token           = getSharedPreferences("serial_prefs", MODE_PRIVATE)
                            .getString("token", "") ?: ""

        // ✅ login এর mobile number load করো
        val myPhone = getSharedPreferences("serial_prefs", MODE_PRIVATE)
                        .getString("phone", "") ?: ""

        val tvDoctorName = findViewById<TextView>(R.id.tvDoctorName)
        tvSerialInfo      = findViewById<TextView>(R.id.tvCurrentSerial)
        val etMobile      = findViewById<EditText>(R.id.etPatientMobile)
        val btnBook       = findViewById<Button>(R.id.btnBook)
        val progressBar   = findViewById<ProgressBar>(R.id.progressBar)
        val layoutOtp     = findViewById<View>(R.id.layoutOtp)
        val tvOtpInfo     = findViewById<TextView>(R.id.tvOtpInfo)
        val etOtp         = findViewById<EditText>(R.id.etOtp)
        val btnConfirm    = findViewById<Button>(R.id.btnConfirm)
        val tvResend      = findViewById<TextView>(R.id.tvResend)

        tvDoctorName.text = doctorName
        updateSerialText()

        // ✅ login এর number auto-fill
        etMobile.setText(myPhone)

        // GPS নাও
        getLocation()

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        // ✅ Auto Refresh setup
        etMobile.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Fires on every character change, so each keystroke restarts the 5-second timer. The
            // isRefreshing guard in fetchSerial keeps fast typing from stacking requests.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                triggerRefresh() // ✅ টাইপ করলেই refresh
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Returning false lets the EditText still handle the touch as usual (focus and cursor).
        // The refresh runs only on ACTION_DOWN, not on move or up events.
        etMobile.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                triggerRefresh() // ✅ touch করলেই refresh
            }
            v.performClick()
            false
        }

        // ✅ 5 সেকেন্ড পর পর auto refresh
        refreshRunnable = object : Runnable {
            // Reposts itself after each run, giving a fixed 5000 ms cycle that continues until its
            // callbacks are removed.
            override fun run() {
                fetchSerial()
                handler.postDelayed(this, 5000)
            }
        }
        handler.postDelayed(refreshRunnable, 5000)

        // ✅ Step 1 — OTP পাঠাও
        btnBook.setOnClickListener {
            val mobile = etMobile.text.toString().trim()
            // Only a trimmed length of exactly 11 passes, and the content is not checked for
            // digits. For example, a 10-character entry is rejected, while any 11 characters are
            // accepted.
            if (mobile.isEmpty() || mobile.length != 11) {
                etMobile.error = "সঠিক ১১ সংখ্যার নম্বর দিন"
                return@setOnClickListener
            }

            // Disabled until the response arrives, so repeated taps cannot send several OTP
            // requests. It is re-enabled only on failure, since success hides it.
            btnBook.isEnabled = false
            progressBar.visibility = View.VISIBLE

            lifecycleScope.launch {
                try {
                    val body = JSONObject().apply {
                        put("phone", mobile) // booker এর নিজস্ব number
                    }
                    val res = ApiClient.post("booking_otp_send.php", body, token)

                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        if (res.optBoolean("success")) {
                            btnBook.visibility = View.GONE
                            // Locking the field keeps the number that received the OTP the same
                            // one that confirm and resend read again.
                            etMobile.isEnabled = false
                            layoutOtp.visibility = View.VISIBLE
                            tvOtpInfo.text = "✅ $mobile নম্বরে OTP পাঠানো হয়েছে"
                        } else {
                            btnBook.isEnabled = true
                            Toast.makeText(
                                this@BookingMobileActivity,
                                res.optString("message", "OTP পাঠানো যায়নি"),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        btnBook.isEnabled = true
                        Toast.makeText(
                            this@BookingMobileActivity,
                            "নেটওয়ার্ক সমস্যা: ${e.message}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }

        // ✅ OTP আবার পাঠাও
        tvResend.setOnClickListener {
            // Unlike step 1, there is no length check or button disabling here, so each tap sends
            // a new OTP request.
            val mobile = etMobile.text.toString().trim()
            lifecycleScope.launch {
                try {
                    val body = JSONObject().apply { put("phone", mobile) }
                    val res  = ApiClient.post("booking_otp_send.php", body, token)
                    runOnUiThread {
                        if (res.optBoolean("success")) {
                            Toast.makeText(
                                this@BookingMobileActivity,
                                "OTP আবার পাঠানো হয়েছে",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            Toast.makeText(
                                this@BookingMobileActivity,
                                res.optString("message", "OTP পাঠানো যায়নি"),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        Toast.makeText(
                            this@BookingMobileActivity,
                            "নেটওয়ার্ক সমস্যা: ${e.message}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }

        // ✅ Step 2 — OTP যাচাই করে serial নাও
        btnConfirm.setOnClickListener {
            val mobile = etMobile.text.toString().trim()
            val otp    = etOtp.text.toString().trim()

            // Only a trimmed length of exactly 6 passes. As with the phone number, the characters
            // are not checked for digits.
            if (otp.length != 6) {
                etOtp.error = "৬ সংখ্যার OTP দিন"
                return@setOnClickListener
            }

            // Disabled while the request runs, and re-enabled after both success and failure.
            btnConfirm.isEnabled = false
            progressBar.visibility = View.VISIBLE

            lifecycleScope.launch {
                try {
                    val body = JSONObject().apply {
                        put("phone",          mobile)
                        put("otp",            otp)
                        put("doctor_id",      doctorId)
                        put("schedule_id",    scheduleId)
                        put("patient_name",   patientName)
                        // The same trimmed number goes out both as the OTP phone and as the
                        // patient mobile.
                        put("patient_mobile", mobile)
                        // Coordinates are included only if the location callback has already
                        // delivered a fix. Otherwise these keys are absent from the body.
                        currentLat?.let { put("latitude",  it) }
                        currentLng?.let { put("longitude", it) }
                    }

                    val res = ApiClient.post("book_serial_with_otp.php", body, token)

                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        btnConfirm.isEnabled   = true

                        if (res.optBoolean("success")) {
                            val intent = Intent(this@BookingMobileActivity, BookingSuccessActivity::class.java).apply {
                                // optInt gives 0 and optString an empty value when the response
                                // lacks a key, so the success screen would then show those
                                // defaults.
                                putExtra("serial_no",      res.optInt("serial_no"))
                                putExtra("doctor_name",    doctorName)
                                putExtra("patient_name",   patientName)
                                putExtra("visit_day",      res.optString("visit_day"))
                                putExtra("visit_date",     res.optString("visit_date"))
                                putExtra("expected_time",  res.optString("expected_time"))
                            }
                            startActivity(intent)
                            // Finishing closes this screen, and onDestroy then stops the refresh
                            // loop.
                            finish()
                        } else {
                            Toast.makeText(
                                this@BookingMobileActivity,
                                res.optString("message", "সিরিয়াল নেওয়া যায়নি"),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        btnConfirm.isEnabled   = true
                        Toast.makeText(
                            this@BookingMobileActivity,
                            "সমস্যা: ${e.message}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }

    private fun updateSerialText() {
        tvSerialInfo.text =
            "চলমান সিরিয়াল: $currentSerial | আপনার হবে: $nextSerial"
    }

    /**
     * Cancels the pending tick before fetching, so the next periodic fetch comes a full 5 seconds
     * after this one. For example, a keystroke 3 s into a cycle fetches now and moves the next
     * tick from 2 s away to 5 s away.
     */
    private fun triggerRefresh() {
        handler.removeCallbacks(refreshRunnable)
        fetchSerial()
        handler.postDelayed(refreshRunnable, 5000)
    }

    private fun fetchSerial() {
        // A call that arrives while an earlier fetch is still running returns here without
        // rescheduling anything. The periodic runnable still posts its next tick itself.
        if (isRefreshing) return
        isRefreshing = true
        lifecycleScope.launch {
            try {
                val res = ApiClient.get(
                    "get_next_serial.php?doctor_id=$doctorId", token
                )

                runOnUiThread {
                    // A response without success leaves both numbers and the header unchanged.
                    // When success is true but "current" or "next" is missing, optInt stores 0.
                    if (res.optBoolean("success")) {
                        currentSerial = res.optInt("current")
                        nextSerial    = res.optInt("next")
                        updateSerialText()
                    }
                    isRefreshing = false
                }
            } catch (e: Exception) {
                // Cleared on failure too; otherwise one network error would block every later
                // refresh.
                isRefreshing = false
            }
        }
    }

    private fun getLocation() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) return

        val client  = LocationServices.getFusedLocationProviderClient(this)
        // Asks for a single high-accuracy fix. The cancellation token source is not kept, so the
        // request is never cancelled from here.
        val task    = client.getCurrentLocation(
            com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY,
            CancellationTokenSource().token
        )
        task.addOnSuccessListener { loc ->
            if (loc != null) {
                currentLat = loc.latitude
                currentLng = loc.longitude
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this, the self-posting runnable would keep calling fetchSerial after the
        // activity is destroyed.
        handler.removeCallbacks(refreshRunnable)
    }
}
