/*
 * Lists the current user's serials: it fetches my_serials.php with the stored token while a
 * progress bar shows, then either fills a RecyclerView or shows a message in tvEmpty. The
 * response's "serials" array is copied into a list of JSONObject, and an inline adapter binds four
 * fields of each object to one item_serial row. Every outcome (success with rows, success with
 * none, a false success flag or an exception) hides the progress bar first.
 */
package com.selvetix.serial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import org.json.JSONObject

class MySerialsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_serials)

        // The token comes from the same preferences file that logout clears; it is an empty string
        // when absent.
        val token = getSharedPreferences("serial_prefs", MODE_PRIVATE).getString("token", "") ?: ""
        val rvSerials = findViewById<RecyclerView>(R.id.rvSerials)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val tvEmpty = findViewById<TextView>(R.id.tvEmpty)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        rvSerials.layoutManager = LinearLayoutManager(this)

        progressBar.visibility = View.VISIBLE

        lifecycleScope.launch {
            try {
                val res = ApiClient.get("my_serials.php", token)
                // View changes are wrapped in runOnUiThread so they run on the main thread
                // whatever thread the request resumes on.
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    // optBoolean returns false when "success" is missing or not a boolean, so a
                    // malformed reply takes the message branch.
                    if (res.optBoolean("success")) {
                        val arr = res.getJSONArray("serials")
                        if (arr.length() == 0) {
                            tvEmpty.visibility = View.VISIBLE
                            tvEmpty.text = "এখনো কোনো সিরিয়াল নেওয়া হয়নি"
                        } else {
                            // The array is copied into a list that the adapter indexes by
                            // position; for example, three serials give positions 0 to 2 and an
                            // item count of 3.
                            val list = mutableListOf<JSONObject>()
                            for (i in 0 until arr.length()) list.add(arr.getJSONObject(i))
                            // The adapter is only set when there is at least one serial; the
                            // anonymous ViewHolder keeps no view references, so each bind looks
                            // its TextViews up again.
                            rvSerials.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                                    val view = LayoutInflater.from(parent.context).inflate(R.layout.item_serial, parent, false)
                                    return object : RecyclerView.ViewHolder(view) {}
                                }
                                // optInt and optString return 0 and an empty string for missing
                                // keys, so an incomplete serial shows 0 or blank text instead of
                                // throwing.
                                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                                    val s = list[position]
                                    val v = holder.itemView
                                    v.findViewById<TextView>(R.id.tvSerialNo).text = "সিরিয়াল: ${s.optInt("serial_no")}"
                                    v.findViewById<TextView>(R.id.tvDoctorName).text = s.optString("doctor_name")
                                    v.findViewById<TextView>(R.id.tvPatientName).text = "রোগী: ${s.optString("patient_name")}"
                                    v.findViewById<TextView>(R.id.tvDate).text = s.optString("date")
                                }
                                override fun getItemCount() = list.size
                            }
                        }
                    } else {
                        tvEmpty.visibility = View.VISIBLE
                        // The server's message is shown when present; otherwise the fixed fallback
                        // text is used.
                        tvEmpty.text = res.optString("message", "লোড করতে সমস্যা হয়েছে")
                    }
                }
            } catch (e: Exception) {
                // Any exception from the request or parsing lands here; the screen shows fixed
                // error text and nothing retries the load.
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    tvEmpty.visibility = View.VISIBLE
                    tvEmpty.text = "লোড করতে সমস্যা হয়েছে"
                }
            }
        }
    }
}
