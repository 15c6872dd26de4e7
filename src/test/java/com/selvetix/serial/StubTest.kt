/*
 * Gives each Robolectric test a fresh ApiStub on its own port, with ApiClient pointed at it, plus
 * the helpers that drive screens. Replies reach screens through the main looper, so idleUntil is
 * the wait the other helpers build on. next waits for a started activity and opens it with that
 * intent, toastAfter waits for a new toast, and signedIn writes the same preference keys the app
 * reads for a session.
 */
package com.selvetix.serial

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.selvetix.serial.stub.ApiStub
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Runs the app's screens against the API stand-in of stubs/, started on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
abstract class StubTest {
    lateinit var stub: ApiStub

    /**
     * Runs before every test, so users, OTPs and tokens never carry over from one test to the
     * next.
     */
    @Before fun startStub() {
        stub = ApiStub()
        ApiClient.baseUrl = "http://127.0.0.1:${stub.port}/"
    }

    @After fun stopStub() = stub.stop()

    val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("serial_prefs", Context.MODE_PRIVATE)

    /** Runs the main looper until [condition] holds, as the app's replies arrive on it. */
    fun idleUntil(what: String, condition: () -> Boolean) {
        // Each pass runs what is queued on the main looper, then sleeps 10 ms so replies from IO
        // threads can post more; after 5 seconds the test fails.
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Waits for the screen that [from] starts, checks that it is [cls] and opens it with that intent. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        idleUntil("${cls.simpleName}") { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component?.className)
        return open(cls, intent)
    }

    /**
     * The reset comes first so that a toast from an earlier step isn't taken for this action's.
     */
    fun toastAfter(action: () -> Unit): String {
        ShadowToast.reset()
        action()
        idleUntil("a toast") { ShadowToast.getLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    /** An account made through register.php and stored as the app stores a session. */
    fun signedIn(phone: String = "01711111111", name: String = "Karim"): String {
        val res = runBlocking {
            ApiClient.post("register.php", JSONObject().put("name", name).put("phone", phone).put("pin", "1234"))
        }
        // commit writes at once, so a screen opened right after finds the session.
        prefs.edit().putString("token", res.getString("token")).putString("name", name).putString("phone", phone).commit()
        return res.getString("token")
    }

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.error(id: Int) = findViewById<EditText>(id).error?.toString()
}
