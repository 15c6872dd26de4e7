/*
 * Registers a new user from a form by checking the name, phone and PIN fields and then posting
 * them as JSON to register.php through ApiClient inside a lifecycle coroutine. If the response
 * carries a true success flag, the returned token, name and phone are stored in private
 * preferences, MainActivity opens and the task stack is cleared. Any other outcome resets the
 * button and spinner and shows a toast. A separate link switches to LoginActivity instead.
 */
package com.selvetix.serial

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class RegisterActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        val etName=findViewById<EditText>(R.id.etName); val etPhone=findViewById<EditText>(R.id.etPhone)
        val etPin=findViewById<EditText>(R.id.etPin); val etPinConf=findViewById<EditText>(R.id.etPinConfirm)
        val btnReg=findViewById<Button>(R.id.btnRegister); val btnLogin=findViewById<TextView>(R.id.tvLogin)
        val progress=findViewById<ProgressBar>(R.id.progressBar)
        btnLogin.setOnClickListener{startActivity(Intent(this,LoginActivity::class.java));finish()}
        btnReg.setOnClickListener{
            val name=etName.text.toString().trim(); val phone=etPhone.text.toString().trim()
            val pin=etPin.text.toString().trim(); val pinC=etPinConf.text.toString().trim()
            if(name.isEmpty()){etName.error="নাম দিন";return@setOnClickListener}
            if(phone.isEmpty()){etPhone.error="মোবাইল নম্বর দিন";return@setOnClickListener}
            // A PIN shorter than four characters after trimming is rejected, but there is no upper
            // bound and no digit check, so "abcd" or "123456" both pass.
            if(pin.length<4){etPin.error="PIN দিন";return@setOnClickListener}
            if(pin!=pinC){etPinConf.error="PIN মিলছে না";return@setOnClickListener}
            // Disabling the button blocks duplicate submissions while the request is running, and
            // both exit paths below re-enable it.
            btnReg.isEnabled=false; progress.visibility=View.VISIBLE
            lifecycleScope.launch {
                try{
                    val body=JSONObject().apply{put("name",name);put("phone",phone);put("pin",pin)}
                    val res=ApiClient.post("register.php",body)
                    // View updates go through runOnUiThread so they run on the main thread
                    // whichever dispatcher resumes the coroutine.
                    runOnUiThread{
                        progress.visibility=View.GONE; btnReg.isEnabled=true
                        if(res.optBoolean("success")){
                            // A success response must contain all three keys because getString
                            // throws when a key is absent, while optBoolean treats a missing
                            // success key as false.
                            val token=res.getString("token");val uName=res.getString("name");val uPhone=res.getString("phone")
                            saveSession(token,uName,uPhone)
                            startActivity(Intent(this@RegisterActivity,MainActivity::class.java))
                            // finishAffinity closes this activity and those below it in the task,
                            // so Back from MainActivity does not return to the registration or
                            // login screens.
                            finishAffinity()
                        } else Toast.makeText(this@RegisterActivity,res.optString("message","রেজিস্ট্রেশন ব্যর্থ"),Toast.LENGTH_LONG).show()
                    }
                }catch(e:Exception){
                    // This catches exceptions from building the body or from the request, and a
                    // null e.message is printed as "null".
                    runOnUiThread{progress.visibility=View.GONE;btnReg.isEnabled=true;Toast.makeText(this@RegisterActivity,"নেটও\u09af\u09bcার্ক সমস্যা: ${e.message}",Toast.LENGTH_LONG).show()}
                }
            }
        }
    }
    /**
     * Writes the session under fixed keys in serial_prefs. Because apply writes asynchronously,
     * the write may still be pending when MainActivity starts.
     */
    internal fun saveSession(token:String,name:String,phone:String){
        getSharedPreferences("serial_prefs",MODE_PRIVATE).edit().putString("token",token).putString("name",name).putString("phone",phone).apply()
    }
}
