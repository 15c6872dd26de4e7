// Stand-in for the clinic's HTTP API (the .php endpoints the app calls), which can't be had here.
// It keeps users, OTPs, tokens and serials in memory, reads doctors and their chamber schedules from
// doctors.json beside it, and answers each endpoint from that state. The SMS gateway is a stand-in
// too: an OTP is printed and kept in `otps`, where a tester or a test can read it.
// Start: see README (port 8080 unless an argument says else); the tests start it on a free port.
package com.selvetix.serial.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class ApiStub(doctorsFile: File = File("stubs/doctors.json"), port: Int = 0) {
    private class User(val name: String, val phone: String, val address: String, val pin: String)
    private class Booking(val serial: Int, val scheduleId: Int, val doctorName: String, val patientName: String,
                          val booker: String, val date: LocalDate)

    /** The last OTP sent to each phone. */
    val otps = ConcurrentHashMap<String, String>()
    private val users = HashMap<String, User>()
    private val verified = HashSet<String>()
    private val tokens = HashMap<String, String>()
    private val bookings = ArrayList<Booking>()
    private val doctors = JSONArray(doctorsFile.readText())
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> reply(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized
    private fun reply(exchange: HttpExchange) {
        val endpoint = exchange.requestURI.path.substringAfterLast('/')
        val text = exchange.requestBody.bufferedReader().readText()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        exchange.requestURI.rawQuery?.split('&')?.forEach {
            body.put(it.substringBefore('='), URLDecoder.decode(it.substringAfter('=', ""), "UTF-8"))
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: ""
        val phone = tokens[token]
        val allowed = phone != null || endpoint in setOf("send_otp.php", "verify_otp.php",
            "complete_registration.php", "login_with_pin.php", "login.php", "register.php")
        val answer = if (allowed) answer(endpoint, body, phone ?: "", token) else fail("লগইন করুন")
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (allowed) 200 else 401, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(endpoint: String, body: JSONObject, phone: String, token: String): JSONObject {
        val p = body.optString("phone")
        return when (endpoint) {
            "send_otp.php", "booking_otp_send.php" -> sendOtp(p)
            "verify_otp.php" -> if (!takeOtp(p, body)) fail("OTP সঠিক নয়") else {
                verified += p
                ok().put("registered", p in users)
            }
            "complete_registration.php" -> if (p in verified) register(p, body) else fail("আগে OTP যাচাই করুন")
            "register.php" -> register(p, body)
            "login.php", "login_with_pin.php" -> {
                val user = users[p]
                if (user == null || user.pin != body.optString("pin")) fail("ফোন নম্বর বা PIN ভুল") else session(user)
            }
            "logout.php" -> { tokens.remove(token); ok() }
            "doctors.php" -> {
                val list = JSONArray()
                for (i in 0 until doctors.length()) {
                    val doctor = doctors.getJSONObject(i)
                    val schedule = todaysSchedule(doctor) ?: continue
                    list.put(JSONObject().put("id", doctor.getInt("id")).put("name", doctor.getString("name"))
                        .put("schedule_id", schedule.getInt("id"))
                        .put("chamber_start_time", schedule.getString("start"))
                        .put("chamber_end_time", schedule.getString("end"))
                        .put("current_serial", current(schedule)).put("next_serial", booked(schedule) + 1))
                }
                ok().put("doctors", list)
            }
            "get_next_serial.php" -> {
                val schedule = doctor(body.optInt("doctor_id"))?.let { todaysSchedule(it) }
                if (schedule == null) fail("ডাক্তার আজ বসবেন না")
                else ok().put("current", current(schedule)).put("next", booked(schedule) + 1)
            }
            "book_serial_with_otp.php" -> if (!takeOtp(p, body)) fail("OTP সঠিক নয়") else book(phone, body, true)
            "book_serial.php" -> book(phone, body, false)
            "my_serials.php" -> {
                val list = JSONArray()
                bookings.filter { it.booker == phone }.asReversed().forEach {
                    list.put(JSONObject().put("serial_no", it.serial).put("doctor_name", it.doctorName)
                        .put("patient_name", it.patientName).put("date", it.date.toString()))
                }
                ok().put("serials", list)
            }
            else -> fail("অজানা অনুরোধ")
        }
    }

    private fun sendOtp(phone: String): JSONObject {
        if (phone.isEmpty()) return fail("ফোন নম্বর দিন")
        val code = String.format("%06d", random.nextInt(1_000_000))
        otps[phone] = code
        println("SMS to $phone: OTP $code")
        return ok()
    }

    /** True, and the code is used up, when the body's otp is the one last sent to the phone. */
    private fun takeOtp(phone: String, body: JSONObject): Boolean = otps.remove(phone, body.optString("otp"))

    private fun register(phone: String, body: JSONObject): JSONObject {
        if (phone.isEmpty()) return fail("ফোন নম্বর দিন")
        if (phone in users) return fail("এই নম্বরে আগেই রেজিস্ট্রেশন হয়েছে")
        val user = User(body.optString("name"), phone, body.optString("address"), body.optString("pin"))
        users[phone] = user
        return session(user)
    }

    private fun session(user: User): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = user.phone
        return ok().put("token", token).put("name", user.name).put("phone", user.phone)
    }

    private fun doctor(id: Int): JSONObject? =
        (0 until doctors.length()).map { doctors.getJSONObject(it) }.firstOrNull { it.getInt("id") == id }

    private fun todaysSchedule(doctor: JSONObject): JSONObject? {
        val schedules = doctor.getJSONArray("schedules")
        val today = LocalDate.now().dayOfWeek.name
        return (0 until schedules.length()).map { schedules.getJSONObject(it) }
            .firstOrNull { s -> val days = s.getJSONArray("days"); (0 until days.length()).any { days.getString(it) == today } }
    }

    private fun booked(schedule: JSONObject): Int =
        bookings.count { it.scheduleId == schedule.getInt("id") && it.date == LocalDate.now() }

    /** The serial being seen now: one more for each consultation's length since the chamber opened. */
    private fun current(schedule: JSONObject): Int {
        val minutes = Duration.between(LocalTime.parse(schedule.getString("start")), LocalTime.now()).toMinutes()
        return if (minutes < 0) 0 else minOf(booked(schedule).toLong(), minutes / schedule.getInt("minutes_per_patient") + 1).toInt()
    }

    private fun book(phone: String, body: JSONObject, withDay: Boolean): JSONObject {
        val doctor = doctor(body.optInt("doctor_id")) ?: return fail("ডাক্তার পাওয়া যায়নি")
        val schedule = todaysSchedule(doctor)
        if (schedule == null || schedule.getInt("id") != body.optInt("schedule_id")) return fail("ডাক্তার আজ বসবেন না")
        val today = LocalDate.now()
        val serial = booked(schedule) + 1
        bookings += Booking(serial, schedule.getInt("id"), doctor.getString("name"), body.optString("patient_name"), phone, today)
        val time = LocalTime.parse(schedule.getString("start"))
            .plusMinutes((serial - 1L) * schedule.getInt("minutes_per_patient"))
        val answer = ok().put("serial_no", serial).put("expected_time", time.format(DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)))
        return if (withDay) answer.put("visit_day", today.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH))
            .put("visit_date", today.toString()) else answer.put("date", today.toString())
    }

    private fun ok() = JSONObject().put("success", true)
    private fun fail(message: String) = JSONObject().put("success", false).put("message", message)
}

fun main(args: Array<String>) {
    val stub = ApiStub(port = args.firstOrNull()?.toInt() ?: 8080)
    println("API stub answering at http://127.0.0.1:${stub.port}/")
}
