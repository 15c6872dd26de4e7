/*
 * Walks the sign-in paths against ApiStub: launch routing, phone entry and OTP, profile and PIN
 * setup for a new number, PIN login for a known one, the LoginActivity and RegisterActivity pair,
 * the home screen's links and logout, and the error shown when no server answers. No OTP is ever
 * guessed: a test reads the code ApiStub kept for the phone, or builds one sure to differ from it.
 * Accounts a test needs are made by signedIn, and clearing prefs afterwards leaves the account on
 * the server but no session in the app.
 */
package com.selvetix.serial

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SignInTest : StubTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Enters the phone and sends the OTP, then opens the verification screen that phone entry
     * starts.
     */
    private fun otpScreen(phone: String): OtpVerifyActivity {
        val entry = open(PhoneEntryActivity::class.java)
        entry.type(R.id.etPhone, phone)
        entry.click(R.id.btnSendOtp)
        return next(entry, OtpVerifyActivity::class.java)
    }

    private fun verify(screen: OtpVerifyActivity, phone: String) {
        screen.type(R.id.etOtp, stub.otps.getValue(phone))
        screen.click(R.id.btnVerify)
    }

    @Test fun launcherOpensPhoneEntryWithoutSessionAndHomeWithOne() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Opened with the app's launch intent twice: first with no session, then after signedIn
        // has stored one.
        next(open(SplashActivity::class.java, launch), PhoneEntryActivity::class.java)

        signedIn(name = "Karim")
        val home = next(open(SplashActivity::class.java, launch), MainActivity::class.java)
        assertEquals("আস-সালামু আলাইকুম,\nKarim!", home.text(R.id.tvWelcome))
    }

    @Test fun phoneEntrySendsOtpAndOpensVerification() {
        val screen = otpScreen("01712345678")
        assertEquals("01712345678", screen.intent.getStringExtra("phone"))
        assertEquals("01712345678 নম্বরে OTP পাঠানো হয়েছে", screen.text(R.id.tvPhoneInfo))
        // The code is six characters even when small, since the stub pads it with zeros.
        assertEquals(6, stub.otps.getValue("01712345678").length)
    }

    @Test fun phoneEntryRefusesNumberNotElevenCharacters() {
        val entry = open(PhoneEntryActivity::class.java)
        // Ten characters are refused on the screen before any request is made, so the stub keeps
        // no OTP.
        entry.type(R.id.etPhone, "0171234567")
        entry.click(R.id.btnSendOtp)
        assertEquals("সঠিক ১১ সংখ্যার নম্বর দিন", entry.error(R.id.etPhone))
        assertTrue(stub.otps.isEmpty())
    }

    @Test fun otpOpensProfileSetupForNewPhoneAndPinLoginForKnownOne() {
        // A number with no account verifies as not registered, which leads to profile setup, and
        // the verify screen finishes.
        val fresh = otpScreen("01712345678")
        verify(fresh, "01712345678")
        assertEquals("01712345678", next(fresh, ProfileSetupActivity::class.java).intent.getStringExtra("phone"))
        assertTrue(fresh.isFinishing)

        signedIn(phone = "01711111111")
        // After signedIn the number has an account, so verification leads to PIN login with the
        // phone filled in.
        val known = otpScreen("01711111111")
        verify(known, "01711111111")
        assertEquals("01711111111", next(known, PinLoginActivity::class.java).text(R.id.etPhone))
    }

    @Test fun wrongOtpShowsServerMessageAndResendSendsNewCode() {
        val screen = otpScreen("01712345678")
        // Five digits are refused on the field before any request is made.
        screen.type(R.id.etOtp, "12345")
        screen.click(R.id.btnVerify)
        assertEquals("৬ সংখ্যার OTP দিন", screen.error(R.id.etOtp))

        val first = stub.otps.getValue("01712345678")
        // A code sure to differ from the one sent; the stub removes a code only on a match, so the
        // first code survives this miss.
        screen.type(R.id.etOtp, if (first == "000000") "111111" else "000000")
        assertEquals("OTP সঠিক নয়", toastAfter { screen.click(R.id.btnVerify) })
        assertFalse(screen.isFinishing)

        // Emptied, so the code that verify reads next can only come from the resend.
        stub.otps.clear()
        assertEquals("OTP আবার পাঠানো হয়েছে", toastAfter { screen.click(R.id.tvResend) })
        verify(screen, "01712345678")
        next(screen, ProfileSetupActivity::class.java)
    }

    @Test fun profileSetupPassesNameAndAddressOnAndNeedsName() {
        val screen = open(ProfileSetupActivity::class.java,
            Intent(app, ProfileSetupActivity::class.java).putExtra("phone", "01712345678"))
        screen.click(R.id.btnNext)
        assertEquals("নাম দিন", screen.error(R.id.etName))
        // A blank name starts no screen.
        assertNull(shadowOf(screen).peekNextStartedActivity())

        // The padded name is passed on trimmed.
        screen.type(R.id.etName, " Rahim ")
        screen.type(R.id.etAddress, "Dhaka")
        screen.click(R.id.btnNext)
        val pin = next(screen, PinSetupActivity::class.java).intent
        assertEquals(listOf("01712345678", "Rahim", "Dhaka"),
            listOf("phone", "name", "address").map { pin.getStringExtra(it) })
    }

    @Test fun pinSetupCompletesRegistrationAndStoresSession() {
        val otp = otpScreen("01712345678")
        verify(otp, "01712345678")
        val profile = next(otp, ProfileSetupActivity::class.java)
        profile.type(R.id.etName, "Rahim")
        profile.click(R.id.btnNext)
        val screen = next(profile, PinSetupActivity::class.java)

        // The PIN rules apply in order: fewer than four digits is refused on the PIN field, then a
        // confirmation that differs is refused on its own field.
        screen.type(R.id.etPin, "123")
        screen.click(R.id.btnComplete)
        assertEquals("কমপক্ষে ৪ সংখ্যার PIN দিন", screen.error(R.id.etPin))
        screen.type(R.id.etPin, "1234")
        screen.type(R.id.etPinConfirm, "1243")
        screen.click(R.id.btnComplete)
        assertEquals("PIN মিলছে না", screen.error(R.id.etPinConfirm))

        screen.type(R.id.etPinConfirm, "1234")
        screen.click(R.id.btnComplete)
        val home = next(screen, MainActivity::class.java)
        assertEquals("আস-সালামু আলাইকুম,\nRahim!", home.text(R.id.tvWelcome))
        // Completing the setup stores the phone and a non-empty token.
        assertEquals("01712345678", prefs.getString("phone", null))
        assertTrue(prefs.getString("token", "")!!.isNotEmpty())
    }

    @Test fun pinLoginStoresSessionAndShowsServerMessageForWrongPin() {
        signedIn(phone = "01711111111", name = "Karim")
        // The account stays on the server while the app forgets the session, so only a login can
        // restore it.
        prefs.edit().clear().commit()
        val entry = open(PhoneEntryActivity::class.java)
        entry.click(R.id.tvLogin)
        val screen = next(entry, PinLoginActivity::class.java)
        screen.type(R.id.etPhone, "01711111111")
        screen.type(R.id.etPin, "9999")
        // A wrong PIN shows the server's own message as a toast.
        assertEquals("ফোন নম্বর বা PIN ভুল", toastAfter { screen.click(R.id.btnLogin) })

        screen.type(R.id.etPin, "1234")
        screen.click(R.id.btnLogin)
        next(screen, MainActivity::class.java)
        // The prefs were cleared, so the stored name can only come from the login reply.
        assertEquals("Karim", prefs.getString("name", null))
    }

    @Test fun loginActivitySignsInThroughLoginPhp() {
        signedIn(phone = "01711111111", name = "Karim")
        prefs.edit().clear().commit()
        val screen = open(LoginActivity::class.java)
        screen.type(R.id.etPhone, "01711111111")
        screen.type(R.id.etPin, "1234")
        screen.click(R.id.btnLogin)
        next(screen, MainActivity::class.java)
        assertEquals("01711111111", prefs.getString("phone", null))

        val other = open(LoginActivity::class.java)
        other.click(R.id.tvRegister)
        next(other, RegisterActivity::class.java)
    }

    @Test fun registerActivityCreatesAccountAndLinksToLogin() {
        val screen = open(RegisterActivity::class.java)
        screen.type(R.id.etName, "Salma")
        screen.type(R.id.etPhone, "01722222222")
        screen.type(R.id.etPin, "4321")
        screen.type(R.id.etPinConfirm, "4321")
        screen.click(R.id.btnRegister)
        next(screen, MainActivity::class.java)
        assertEquals("Salma", prefs.getString("name", null))

        val other = open(RegisterActivity::class.java)
        other.click(R.id.tvLogin)
        next(other, LoginActivity::class.java)
    }

    @Test fun homeOpensBookingAndMySerialsAndLogoutEndsToken() {
        val token = signedIn(name = "Karim")
        // my_serials.php needs a token, so its success flag tells whether the stub still holds
        // this one.
        val tokenWorks = { runBlocking { ApiClient.get("my_serials.php", token) }.optBoolean("success") }
        assertTrue(tokenWorks())
        val home = open(MainActivity::class.java)
        home.click(R.id.btnBookSerial)
        next(home, BookSerialActivity::class.java)
        home.click(R.id.btnMySerials)
        next(home, MySerialsActivity::class.java)

        // Logout asks first; only the dialog's positive button carries it out.
        home.click(R.id.btnLogout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        next(home, PhoneEntryActivity::class.java)
        // The local token is gone at once, while the server-side end of the token arrives later,
        // hence the wait.
        assertNull(prefs.getString("token", null))
        idleUntil("the server to end the token") { !tokenWorks() }
    }

    @Test fun stoppedServerGivesNetworkError() {
        // With the stub stopped the connection fails; the toast starts with the network prefix,
        // and the progress bar is hidden again.
        stub.stop()
        val entry = open(PhoneEntryActivity::class.java)
        entry.type(R.id.etPhone, "01712345678")
        assertTrue(toastAfter { entry.click(R.id.btnSendOtp) }.startsWith("নেটওয়ার্ক সমস্যা: "))
        assertEquals(View.GONE, entry.findViewById<View>(R.id.progressBar).visibility)
    }
}
