/*
 * Shows a searchable list of doctors loaded from the server, and opens BookingNameActivity for the
 * doctor whose book button is tapped. onCreate reads a saved token, sets up the RecyclerView and
 * the search box, then runs one coroutine that fetches "doctors.php" and fills allDoctors.
 * allDoctors is the full list, and the search filter always reads from it. DoctorAdapter keeps its
 * own separate list, which updateList clears and refills with whatever subset is currently shown.
 */
package com.selvetix.serial

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

class BookSerialActivity : AppCompatActivity() {

    private lateinit var adapter: DoctorAdapter
    private var token = ""
    /**
     * Full fetched list, filled once by the load. Search results are always taken from here, never
     * from the adapter's list.
     */
    private val allDoctors = mutableListOf<Doctor>()

    data class Doctor(
        val id: Int,
        val name: String,
        val scheduleId: Int,
        val chamberStart: String,
        val chamberEnd: String,
        val currentSerial: Int,
        val nextSerial: Int
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_serial)

        // Token from the "serial_prefs" store, or an empty string when none is saved; it is passed
        // to ApiClient.get.
        token = getSharedPreferences("serial_prefs", MODE_PRIVATE).getString("token", "") ?: ""

        val rvDoctors   = findViewById<RecyclerView>(R.id.rvDoctors)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val tvEmpty     = findViewById<TextView>(R.id.tvEmpty)
        val btnBack     = findViewById<ImageView>(R.id.btnBack)
        val etSearch    = findViewById<EditText>(R.id.etSearch)

        btnBack.setOnClickListener { finish() }

        rvDoctors.layoutManager = LinearLayoutManager(this)
        // The adapter gets its own new list. updateList clears that list before copying, so if it
        // shared allDoctors the clear would empty the source first.
        adapter = DoctorAdapter(mutableListOf())
        rvDoctors.adapter = adapter

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Case-insensitive substring match on the trimmed query; e.g. "  rah " becomes
                // "rah" and matches "Dr. Rahman".
                val query = s.toString().trim().lowercase()
                // A blank query shows every doctor again.
                val filtered = if (query.isEmpty()) allDoctors
                    else allDoctors.filter { it.name.lowercase().contains(query) }
                adapter.updateList(filtered)
                tvEmpty.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
                // The "not found" text is set only when nothing matches. Before the load finishes
                // allDoctors is empty, so any query shows it.
                if (filtered.isEmpty()) tvEmpty.text = "কোনো ডাক্তার পাওয়া যায়নি"
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        progressBar.visibility = View.VISIBLE

        lifecycleScope.launch {
            try {
                val res = ApiClient.get("doctors.php", token)
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    if (res.optBoolean("success")) {
                        // getJSONArray, getInt and getString throw when their key is missing,
                        // while the opt calls below fall back to defaults.
                        val arr = res.getJSONArray("doctors")
                        for (i in 0 until arr.length()) {
                            val d = arr.getJSONObject(i)
                            // Defaults when fields are absent: schedule 0, empty chamber times,
                            // current serial 0, next serial 1.
                            allDoctors.add(Doctor(
                                id           = d.getInt("id"),
                                name         = d.getString("name"),
                                scheduleId   = d.optInt("schedule_id", 0),
                                chamberStart = d.optString("chamber_start_time", ""),
                                chamberEnd   = d.optString("chamber_end_time", ""),
                                currentSerial= d.optInt("current_serial", 0),
                                nextSerial   = d.optInt("next_serial", 1)
                            ))
                        }
                        // A successful reply with no doctors shows its own message instead of an
                        // empty list.
                        if (allDoctors.isEmpty()) {
                            tvEmpty.visibility = View.VISIBLE
                            tvEmpty.text = "আজকে কোনো ডাক্তার নেই"
                        } else {
                            adapter.updateList(allDoctors)
                        }
                    } else {
                        tvEmpty.visibility = View.VISIBLE
                        // Shows the server's "message" when present, otherwise a fixed failure
                        // text.
                        tvEmpty.text = res.optString("message", "লোড করতে সমস্যা হয়েছে")
                    }
                }
            } catch (e: Exception) {
                // A thrown request error hides the spinner and shows the generic failure text.
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    tvEmpty.visibility = View.VISIBLE
                    tvEmpty.text = "লোড করতে সমস্যা হয়েছে"
                }
            }
        }
    }

    /**
     * Inner class, so a row's button can start an activity from the enclosing BookSerialActivity.
     */
    inner class DoctorAdapter(private val list: MutableList<Doctor>) :
        RecyclerView.Adapter<DoctorAdapter.VH>() {

        fun updateList(newList: List<Doctor>) {
            // notifyDataSetChanged redraws every row, because the whole contents may have changed.
            list.clear(); list.addAll(newList); notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_doctor, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val d = list[position]
            holder.tvName.text = d.name
            // An empty or "00:00:00" start time means no chamber time is set
            holder.tvTime.text = if (d.chamberStart.isNotEmpty() && d.chamberStart != "00:00:00")
                "চেম্বার: ${d.chamberStart} — ${d.chamberEnd}" else ""
            // The listener is set again on each bind and captures this row's doctor, so a recycled
            // holder never opens a booking for an earlier doctor.
            holder.btnBook.setOnClickListener {
                startActivity(Intent(this@BookSerialActivity, BookingNameActivity::class.java).apply {
                    putExtra("doctor_id",      d.id)
                    putExtra("doctor_name",    d.name)
                    putExtra("schedule_id",    d.scheduleId)
                    putExtra("current_serial", d.currentSerial)
                    putExtra("next_serial",    d.nextSerial)
                })
            }
        }

        override fun getItemCount() = list.size

        /**
         * Looks up the row's views once when it is inflated, not on every bind.
         */
        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val tvName: TextView = view.findViewById(R.id.tvDoctorName)
            val tvTime: TextView = view.findViewById(R.id.tvTime)
            val btnBook: Button  = view.findViewById(R.id.btnBook)
        }
    }
}
