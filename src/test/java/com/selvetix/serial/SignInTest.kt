package com.selvetix.serial

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class SignInTest : StubTest() {
    @Test fun launcherOpensPhoneEntryWithoutSessionAndHomeWithOne() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        next(open(SplashActivity::class.java, launch), PhoneEntryActivity::class.java)

        signedIn(name = "Karim")
        val home = next(open(SplashActivity::class.java, launch), MainActivity::class.java)
        assertEquals("আস-সালামু আলাইকুম,\nKarim!", home.text(R.id.tvWelcome))
    }
}
