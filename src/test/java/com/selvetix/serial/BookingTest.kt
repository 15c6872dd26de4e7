/*
 * Drives the booking screens end to end against ApiStub: the doctor list, the name and mobile
 * steps with the running serial and the booking OTP, the success screen, the user's serial list
 * and the one-screen booking form. Every test books schedule 11 of doctor 1, Dr. Abdur Rahman,
 * whose chamber the list shows as 09:00 to 13:00, so the tests need a schedule of his that covers
 * the current weekday. Serials, dates and expected times are checked against what the stub derives
 * from bookings made in the same test, and they start from 1 because each test gets a new stub.
 */
package com.selvetix.serial

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selvetix.serial.stub.ApiStub
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.time.LocalDate

class BookingTest : StubTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read once as an ISO date, the same form the stub uses for visit_date and date.
     */
    private val today = LocalDate.now().toString()

    /** The rows that the list [id] of [screen] shows once laid out. */
    private fun rows(screen: Activity, id: Int = R.id.rvDoctors): List<View> {
        val list = screen.findViewById<RecyclerView>(id)
        // A RecyclerView makes no child views until it is measured and laid out; the 1080 by 1920
        // bounds limit how many rows get views.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun mobileScreen(): BookingMobileActivity = open(BookingMobileActivity::class.java,
        Intent(app, BookingMobileActivity::class.java).putExtra("doctor_id", 1).putExtra("doctor_name", "Dr. Abdur Rahman")
            .putExtra("schedule_id", 11).putExtra("patient_name", "Rahim").putExtra("next_serial", 1))

    /** A booking for Dr. Abdur Rahman by another account, as book_serial.php takes it. */
    private fun bookedByAnother() = runBlocking {
        // A second phone with its own token, so its booking counts toward schedule 11 but is not
        // among the signed-in user's serials.
        val token = ApiClient.post("register.php", JSONObject().put("name", "Other").put("phone", "01799999999").put("pin", "1234"))
            .getString("token")
        ApiClient.post("book_serial.php", JSONObject().put("doctor_id", 1).put("schedule_id", 11).put("patient_name", "X"), token)
    }

    @Test fun bookSerialListsTodaysDoctorsFiltersThemAndPicksOne() {
        signedIn()
        val screen = open(BookSerialActivity::class.java)
        idleUntil("the doctors") { rows(screen).size >= 2 }
        val rahman = rows(screen).single { it.text(R.id.tvDoctorName) == "Dr. Abdur Rahman" }
        // The chamber line joins the schedule's start and end as the API sends them, seconds
        // included.
        assertEquals("চেম্বার: 09:00:00 — 13:00:00", rahman.text(R.id.tvTime))

        // A leading space and upper case still match, so the filter trims the query and ignores
        // case.
        screen.type(R.id.etSearch, " RAH")
        assertEquals(listOf("Dr. Abdur Rahman"), rows(screen).map { it.text(R.id.tvDoctorName) })
        rows(screen)[0].findViewById<Button>(R.id.btnBook).performClick()
        val name = next(screen, BookingNameActivity::class.java)
        // With no booking yet, the stub's current serial is min(0 booked, …) = 0 and next is the
        // booked count plus one, 1; a -1 would mean the extra is missing.
        assertEquals(listOf(1, 11, 0, 1), listOf("doctor_id", "schedule_id", "current_serial", "next_serial")
            .map { name.intent.getIntExtra(it, -1) })
        assertEquals("Dr. Abdur Rahman", name.text(R.id.tvDoctorName))

        // A query that matches nothing shows the not-found text, which differs from the
        // no-doctors-today text.
        screen.type(R.id.etSearch, "zzz")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvEmpty).visibility)
        assertEquals("কোনো ডাক্তার পাওয়া যায়নি", screen.text(R.id.tvEmpty))
    }

    @Test fun bookSerialSaysWhenNoDoctorSitsTodayAndWhenTokenIsRefused() {
        // The stub is replaced by one that reads an empty doctors array, so doctors.php succeeds
        // with no rows; the new stub listens on a new port, hence the new baseUrl.
        stub.stop()
        val empty = File.createTempFile("doctors", ".json").apply { writeText("[]"); deleteOnExit() }
        stub = ApiStub(empty)
        ApiClient.baseUrl = "http://127.0.0.1:${stub.port}/"
        signedIn()
        val screen = open(BookSerialActivity::class.java)
        idleUntil("the empty text") { screen.text(R.id.tvEmpty) == "আজকে কোনো ডাক্তার নেই" }

        // The stub never issued this token, so it answers 401 with its login message, and the
        // screen shows that message in the empty text.
        prefs.edit().putString("token", "ended").commit()
        val refused = open(BookSerialActivity::class.java)
        idleUntil("the server's message") { refused.text(R.id.tvEmpty) == "লগইন করুন" }
    }

    @Test fun bookingNameRefreshesRunningSerialAndPassesPatientOn() {
        signedIn(name = "")
        val screen = open(BookingNameActivity::class.java, Intent(app, BookingNameActivity::class.java)
            .putExtra("doctor_id", 1).putExtra("doctor_name", "Dr. Abdur Rahman").putExtra("schedule_id", 11))
        // These are the values the stub reports for schedule 11 before any booking: current 0,
        // next 1.
        assertEquals("চলমান সিরিয়াল: 0 | আপনার হবে: 1", screen.text(R.id.tvCurrentSerial))
        screen.click(R.id.btnNext)
        assertEquals("রোগীর নাম দিন", screen.error(R.id.etPatientName))

        bookedByAnother()
        // Advancing the main looper's clock by five seconds lets the screen's timed refresh run;
        // it then asks again and shows next 2 after the other account's booking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        idleUntil("the refreshed serial") { screen.text(R.id.tvCurrentSerial).endsWith("আপনার হবে: 2") }

        screen.type(R.id.etPatientName, "Rahim")
        screen.click(R.id.btnNext)
        val mobile = next(screen, BookingMobileActivity::class.java)
        assertEquals("Rahim", mobile.intent.getStringExtra("patient_name"))
        // The refreshed next serial is passed on, not the one shown at opening.
        assertEquals(2, mobile.intent.getIntExtra("next_serial", 0))
    }

    @Test fun bookingMobileSendsOtpAndConfirmsBookingWithIt() {
        signedIn(phone = "01711111111")
        val screen = mobileScreen()
        // The mobile field starts with the signed-in phone.
        assertEquals("01711111111", screen.text(R.id.etPatientMobile))
        screen.click(R.id.btnBook)
        idleUntil("the OTP form") { screen.findViewById<View>(R.id.layoutOtp).visibility == View.VISIBLE }
        assertEquals("✅ 01711111111 নম্বরে OTP পাঠানো হয়েছে", screen.text(R.id.tvOtpInfo))

        // The code the stub kept for that phone; a matching use removes it, so it works only once.
        screen.type(R.id.etOtp, stub.otps.getValue("01711111111"))
        screen.click(R.id.btnConfirm)
        val success = next(screen, BookingSuccessActivity::class.java).intent
        // First booking of the day: serial 1, with expected time = chamber start + (1 − 1) ×
        // minutes per patient, which gives 9:00 AM.
        assertEquals(1, success.getIntExtra("serial_no", 0))
        assertEquals(listOf("Dr. Abdur Rahman", "Rahim", today, "9:00 AM"),
            listOf("doctor_name", "patient_name", "visit_date", "expected_time").map { success.getStringExtra(it) })
    }

    @Test fun bookingMobileRefusesShortNumberAndWrongOtp() {
        signedIn(phone = "01711111111")
        val screen = mobileScreen()
        screen.type(R.id.etPatientMobile, "017")
        screen.click(R.id.btnBook)
        assertEquals("সঠিক ১১ সংখ্যার নম্বর দিন", screen.error(R.id.etPatientMobile))

        screen.type(R.id.etPatientMobile, "01711111111")
        screen.click(R.id.btnBook)
        idleUntil("the OTP form") { screen.findViewById<View>(R.id.layoutOtp).visibility == View.VISIBLE }
        val sent = stub.otps.getValue("01711111111")
        // Whatever six digits were sent, this picks a different code, so the confirm always fails.
        screen.type(R.id.etOtp, if (sent == "000000") "111111" else "000000")
        assertEquals("OTP সঠিক নয়", toastAfter { screen.click(R.id.btnConfirm) })
        // After the refusal the confirm button is enabled again, so the user can retry.
        assertTrue(screen.findViewById<View>(R.id.btnConfirm).isEnabled)
    }

    @Test fun bookingSuccessShowsTheBookingAndHidesAMissingTime() {
        val screen = open(BookingSuccessActivity::class.java, Intent(app, BookingSuccessActivity::class.java)
            .putExtra("serial_no", 3).putExtra("doctor_name", "Dr. Abdur Rahman").putExtra("patient_name", "Rahim")
            .putExtra("visit_day", "Tuesday").putExtra("visit_date", "2026-12-15").putExtra("expected_time", "9:20 AM"))
        // The date line joins visit_day and visit_date with a comma and a space.
        assertEquals(listOf("3", "Dr. Abdur Rahman", "Rahim", "Tuesday, 2026-12-15", "9:20 AM"),
            listOf(R.id.tvSerialNo, R.id.tvSuccessDoc, R.id.tvSuccessName, R.id.tvSuccessDate, R.id.tvSuccessTime)
                .map { screen.text(it) })
        screen.click(R.id.btnDone)
        next(screen, MainActivity::class.java)

        // With no extras at all, the time row is hidden rather than left empty.
        val noTime = open(BookingSuccessActivity::class.java, Intent(app, BookingSuccessActivity::class.java))
        assertEquals(View.GONE, noTime.findViewById<View>(R.id.rowTime).visibility)
    }

    @Test fun mySerialsShowsEmptyTextThenTheBookedSerial() {
        signedIn()
        val none = open(MySerialsActivity::class.java)
        idleUntil("the empty text") { none.text(R.id.tvEmpty) == "এখনো কোনো সিরিয়াল নেওয়া হয়নি" }

        // Booked straight through the API with the session's token, so the booking belongs to the
        // signed-in user.
        runBlocking {
            ApiClient.post("book_serial.php", JSONObject().put("doctor_id", 1).put("schedule_id", 11)
                .put("patient_name", "Rahim"), prefs.getString("token", "")!!)
        }
        val screen = open(MySerialsActivity::class.java)
        idleUntil("the serial") { rows(screen, R.id.rvSerials).size == 1 }
        val row = rows(screen, R.id.rvSerials)[0]
        // Row texts: the labelled serial, the doctor, the labelled patient and the ISO date.
        assertEquals(listOf("সিরিয়াল: 1", "Dr. Abdur Rahman", "রোগী: Rahim", today),
            listOf(R.id.tvSerialNo, R.id.tvDoctorName, R.id.tvPatientName, R.id.tvDate).map { row.text(it) })
    }

    @Test fun bookingFormBooksAndTheNextPatientGetsTheNextSerial() {
        signedIn(name = "Karim", phone = "01711111111")
        val booking = Intent(app, BookingActivity::class.java)
            .putExtra("doctor_id", 1).putExtra("doctor_name", "Dr. Abdur Rahman").putExtra("schedule_id", 11)
        // Two bookings in a row: the second gets serial 2 and 09:00 + (2 − 1) × 10 minutes = 9:10
        // AM, which needs a schedule of 10 minutes per patient.
        for (serial in 1..2) {
            val screen = open(BookingActivity::class.java, booking)
            assertEquals("Karim", screen.text(R.id.etPatientName))
            screen.click(R.id.btnBook)
            idleUntil("the success view") { screen.findViewById<View>(R.id.layoutSuccess).visibility == View.VISIBLE }
            // On success the form is hidden and the result is shown in its place.
            assertEquals(View.GONE, screen.findViewById<View>(R.id.layoutForm).visibility)
            assertEquals(listOf("$serial", "Dr. Abdur Rahman", "Karim", today, if (serial == 1) "9:00 AM" else "9:10 AM"),
                listOf(R.id.tvSerialNo, R.id.tvSuccessDoc, R.id.tvSuccessName, R.id.tvSuccessDate, R.id.tvSuccessTime)
                    .map { screen.text(it) })
        }
    }
}
