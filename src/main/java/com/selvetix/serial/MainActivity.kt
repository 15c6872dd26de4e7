/*
 * Home screen that reads the stored name and token from the "serial_prefs" preferences, greets the
 * user and sends them to the booking or my-serials screens. Logout asks for confirmation, starts a
 * logout request with the token, clears every stored preference and restarts the app at the
 * phone-entry screen.
 */
package com.selvetix.serial

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val prefs = getSharedPreferences("serial_prefs", MODE_PRIVATE)
        // The elvis repeats the default because getString is typed nullable, so the greeting
        // always has a name to show.
        val name = prefs.getString("name", "রোগী") ?: "রোগী"
        // An empty string stands in when no token is stored; here the token is only sent with the
        // logout request.
        val token = prefs.getString("token", "") ?: ""

        val tvWelcome = findViewById<TextView>(R.id.tvWelcome)
        val btnSerial = findViewById<LinearLayout>(R.id.btnBookSerial)
        val btnMySerial = findViewById<LinearLayout>(R.id.btnMySerials)
        val btnLogout = findViewById<TextView>(R.id.btnLogout)

        tvWelcome.text = "আস-সালামু আলাইকুম,\n$name!"

        btnSerial.setOnClickListener {
            startActivity(Intent(this, BookSerialActivity::class.java))
        }
        btnMySerial.setOnClickListener {
            startActivity(Intent(this, MySerialsActivity::class.java))
        }
        btnLogout.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("লগআউট")
                .setMessage("আপনি কি লগআউট করতে চান?")
                .setPositiveButton("হ্যাঁ") { _, _ ->
                    // Server-side logout is best effort; local session is cleared regardless
                    lifecycleScope.launch {
                        try { ApiClient.post("logout.php", JSONObject(), token) } catch (e: Exception) { }
                    }
                    // The clear runs right after the request is launched, not after it finishes,
                    // but the coroutine uses the token value already read in onCreate.
                    prefs.edit().clear().apply()
                    startActivity(Intent(this, PhoneEntryActivity::class.java))
                    // finishAffinity closes this activity and those below it in the task, so Back
                    // cannot return to a logged-in screen.
                    finishAffinity()
                }
                .setNegativeButton("না", null)
                .show()
        }
    }
}
