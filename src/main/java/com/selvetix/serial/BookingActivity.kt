/*
 * Lets the user book a serial with a doctor named in the launching intent, and fills the patient
 * fields from saved preferences. onCreate wires up the views and starts a one-shot location
 * request. The book button sends a JSON body to the server inside a lifecycle-bound coroutine. The
 * location callback writes currentLat and currentLng, and the click handler reads them later, so
 * coordinates are sent only if a fix arrived before the tap. A successful reply replaces the form
 * with a success panel; a failed reply or an exception shows a toast and re-enables the button.
 */
package com.selvetix.serial

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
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
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.launch
import org.json.JSONObject

class BookingActivity : AppCompatActivity() {

    /**
     * Set together by the location success callback. Both stay null until a fix arrives, and the
     * request body includes each one only when it is non-null.
     */
    private var currentLat: Double? = null
    private var currentLng: Double? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking)

        // Missing extras fall back to 0 for the ids and to an empty name, so the screen still
        // opens without them.
        val doctorId    = intent.getIntExtra("doctor_id", 0)
        val doctorName  = intent.getStringExtra("doctor_name") ?: ""
        val scheduleId  = intent.getIntExtra("schedule_id", 0)
        // Read from the same private preferences file as the name and phone, and passed unchanged
        // as the third argument to ApiClient.post.
        val token       = getSharedPreferences("serial_prefs", MODE_PRIVATE).getString("token", "") ?: ""
        val myName      = getSharedPreferences("serial_prefs", MODE_PRIVATE).getString("name", "") ?: ""
        val myPhone     = getSharedPreferences("serial_prefs", MODE_PRIVATE).getString("phone", "") ?: ""

        val tvDoctorName  = findViewById<TextView>(R.id.tvDoctorName)
        val etName        = findViewById<EditText>(R.id.etPatientName)
        val etMobile      = findViewById<EditText>(R.id.etPatientMobile)
        val btnBook       = findViewById<Button>(R.id.btnBook)
        val progressBar   = findViewById<ProgressBar>(R.id.progressBar)
        val btnBack       = findViewById<ImageView>(R.id.btnBack)
        val layoutForm    = findViewById<View>(R.id.layoutForm)
        val layoutSuccess = findViewById<View>(R.id.layoutSuccess)
        val tvSerialNo    = findViewById<TextView>(R.id.tvSerialNo)
        val tvSuccessDoc  = findViewById<TextView>(R.id.tvSuccessDoc)
        val tvSuccessName = findViewById<TextView>(R.id.tvSuccessName)
        val tvSuccessDate = findViewById<TextView>(R.id.tvSuccessDate)
        val tvSuccessTime = findViewById<TextView>(R.id.tvSuccessTime)
        val btnDone       = findViewById<Button>(R.id.btnDone)

        tvDoctorName.text = doctorName
        etName.setText(myName)
        etMobile.setText(myPhone)

        btnBack.setOnClickListener { finish() }
        btnDone.setOnClickListener { finish() }

        // GPS নাও
        getLocation()

        // Only the name is checked here; an empty mobile is still sent as an empty string.
        btnBook.setOnClickListener {
            val name   = etName.text.toString().trim()
            val mobile = etMobile.text.toString().trim()

            if (name.isEmpty()) {
                etName.error = "রোগীর নাম দিন"
                return@setOnClickListener
            }

            // Disabling the button while the request is in flight stops repeated taps from sending
            // duplicate bookings. Both the result branch and the catch branch turn it back on.
            btnBook.isEnabled = false
            progressBar.visibility = View.VISIBLE

            lifecycleScope.launch {
                try {
                    val body = JSONObject().apply {
                        put("doctor_id", doctorId)
                        put("schedule_id", scheduleId)
                        put("patient_name", name)
                        put("patient_mobile", mobile)
                        // For example, a tap before the location callback has fired sends a body
                        // with no latitude or longitude keys at all.
                        currentLat?.let { put("latitude", it) }
                        currentLng?.let { put("longitude", it) }
                    }
                    val res = ApiClient.post("book_serial.php", body, token)
                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        btnBook.isEnabled = true
                        // optBoolean returns false when "success" is absent, so a reply without
                        // that field takes the toast branch.
                        if (res.optBoolean("success")) {
                            // optInt returns 0 if serial_no is missing, and that 0 is what the
                            // success panel then shows.
                            val serialNo      = res.optInt("serial_no")
                            val date          = res.optString("date")
                            val expectedTime  = res.optString("expected_time", "")

                            layoutForm.visibility    = View.GONE
                            layoutSuccess.visibility = View.VISIBLE

                            tvSerialNo.text    = serialNo.toString()
                            tvSuccessDoc.text  = doctorName
                            tvSuccessName.text = name
                            tvSuccessDate.text = date
                            // An empty or absent expected_time falls back to a fixed message
                            // instead of leaving the field blank.
                            tvSuccessTime.text = if (expectedTime.isNotEmpty()) expectedTime
                            else "ডাক্তারের সময়সূচী অনুযায়ী"
                        } else {
                            // Shows the server's message when the reply has one, otherwise a fixed
                            // fallback text.
                            Toast.makeText(
                                this@BookingActivity,
                                res.optString("message", "সিরিয়াল নেওয়া যায়নি"),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } catch (e: Exception) {
                    // Any exception thrown while building the body or making the post ends up
                    // here, and its message is added to the toast text.
                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        btnBook.isEnabled = true
                        Toast.makeText(
                            this@BookingActivity,
                            "নেটওয়ার্ক সমস্যা: ${e.message}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Returns at once if fine location permission is not granted, so the booking then carries no
     * coordinates. Otherwise it asks for a single high-accuracy fix, and the token source is never
     * cancelled here. A null location in the success callback leaves both fields as they were.
     */
    private fun getLocation() {
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) return
        val client = LocationServices.getFusedLocationProviderClient(this)
        val cts = CancellationTokenSource()
        client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.token)
            .addOnSuccessListener { loc ->
                loc?.let {
                    currentLat = it.latitude
                    currentLng = it.longitude
                }
            }
    }
}
