/*
 * Collects a name and an optional address during registration. It forwards them, with the "phone"
 * extra it received, to PinSetupActivity; nothing is sent to the server here.
 */
package com.selvetix.serial

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity

class ProfileSetupActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_setup)

        val phone = intent.getStringExtra("phone") ?: ""

        val etName    = findViewById<EditText>(R.id.etName)
        val etAddress = findViewById<EditText>(R.id.etAddress)
        val btnNext   = findViewById<Button>(R.id.btnNext)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        btnNext.setOnClickListener {
            val name    = etName.text.toString().trim()
            val address = etAddress.text.toString().trim()

            // Only the name is required; an empty address is passed on as an empty string.
            if (name.isEmpty()) { etName.error = "নাম দিন"; return@setOnClickListener }

            val intent = Intent(this, PinSetupActivity::class.java)
            intent.putExtra("phone",   phone)
            intent.putExtra("name",    name)
            intent.putExtra("address", address)
            // This activity is not finished, so pressing back from PinSetupActivity returns here
            // with the fields still filled.
            startActivity(intent)
        }
    }
}
