/*
 * Shows the confirmed booking from intent extras: serial number, doctor, patient, visit day and
 * date, and an optional expected time. Done returns to the main screen.
 */
package com.selvetix.serial

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

// ─── Success ───
class BookingSuccessActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_success)

        val serialNo   = intent.getIntExtra("serial_no", 0)
        val doctorName = intent.getStringExtra("doctor_name") ?: ""
        val patientName = intent.getStringExtra("patient_name") ?: ""
        val visitDay   = intent.getStringExtra("visit_day") ?: ""
        val visitDate  = intent.getStringExtra("visit_date") ?: ""
        val expectedTime = intent.getStringExtra("expected_time") ?: ""

        // A missing serial_no extra shows as 0.
        findViewById<TextView>(R.id.tvSerialNo).text      = serialNo.toString()
        findViewById<TextView>(R.id.tvSuccessDoc).text    = doctorName
        findViewById<TextView>(R.id.tvSuccessName).text   = patientName
        // Day and date are joined with a comma, so when both extras are missing the text is just
        // ", ".
        findViewById<TextView>(R.id.tvSuccessDate).text   = "$visitDay, $visitDate"
        val tvTime = findViewById<TextView>(R.id.tvSuccessTime)
        val rowTime = findViewById<View>(R.id.rowTime)
        // The time row is shown only when expected_time is present and non-empty; otherwise GONE
        // removes it from the layout.
        if (expectedTime.isNotEmpty()) {
            tvTime.text = expectedTime
            rowTime.visibility = View.VISIBLE
        } else {
            rowTime.visibility = View.GONE
        }

        findViewById<Button>(R.id.btnDone).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            // If a MainActivity is already in the task, CLEAR_TOP finishes the activities above
            // it, including this one, so back does not lead into the booking steps.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
    }
}
