// A stand-in for the point-of-sale back office (the server the app logs in to, loads branches and
// its M-Pesa offline config from, and pushes M-Pesa messages to), used by tests and the start
// command. It listens on 127.0.0.1 on a port chosen at start; users and branches come from
// stubs/backoffice.json.
package com.example.quicksalesms.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

class BackOffice(dataFile: File = File("stubs/backoffice.json")) {

    data class Branch(val id: String, val name: String)
    data class User(val id: String, val username: String, val password: String, val branches: List<Branch>)
    data class MpesaConfig(
        val deviceId: String, val branchId: String, val userId: String,
        val baseUrl: String, val endpoint: String, val transType: String, val apiKey: String
    )
    /** One M-Pesa confirmation accepted by the push endpoint; amount as written ("1,250.00"). */
    data class Transaction(
        val code: String, val amount: String, val payer: String, val phone: String, val time: String,
        val transType: String, val deviceId: String, val branchId: String, val message: String
    )

    val users: List<User> = JSONObject(dataFile.readText()).getJSONArray("users").let { arr ->
        (0 until arr.length()).map { i ->
            val u = arr.getJSONObject(i)
            val b = u.getJSONArray("branches")
            User(u.getString("id"), u.getString("username"), u.getString("password"),
                (0 until b.length()).map { Branch(b.getJSONObject(it).getString("id"), b.getJSONObject(it).getString("branchname")) })
        }
    }

    private val lock = Any()
    private val configMap = LinkedHashMap<Pair<String, String>, MpesaConfig>() // (deviceId, branchId)
    private val recorded = ArrayList<Transaction>()
    private val random = SecureRandom()
    private var server: HttpServer? = null

    /** Saved configs, keyed by (deviceId, branchId). */
    val configs: Map<Pair<String, String>, MpesaConfig> get() = synchronized(lock) { LinkedHashMap(configMap) }
    /** Transactions recorded by the push endpoint, oldest first. */
    val transactions: List<Transaction> get() = synchronized(lock) { ArrayList(recorded) }

    val port: Int get() = checkNotNull(server) { "BackOffice not started" }.address.port
    /** What the app's Base URL setting is pointed at: "http://127.0.0.1:PORT/pos". */
    val baseUrl: String get() = "http://127.0.0.1:$port/pos"

    fun start(): BackOffice {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 0), 0)
        s.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                e.printStackTrace()
                runCatching { ex.sendResponseHeaders(500, -1) }
            } finally {
                ex.close()
            }
        }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath.replace(Regex("/+"), "/")
        val post = ex.requestMethod.equals("POST", ignoreCase = true)
        val query = form(ex.requestURI.rawQuery)
        val body = if (post) form(ex.requestBody.readBytes().toString(Charsets.UTF_8)) else emptyMap()
        val answer: JSONObject? = when {
            path == "/pos/controllers/useroperations.php" && post && body["loginuser"] == "true" -> login(body)
            path == "/pos/controllers/settingoperations.php" && !post && query["getbranches"] == "true" -> branches(query)
            path == "/pos/controllers/settingoperations.php" && !post && query["getmpesaofflineconfig"] == "true" -> getConfig(query)
            path == "/pos/controllers/settingoperations.php" && post && body["savempesaofflineconfig"] == "true" -> saveConfig(body)
            post && path in pushPaths() -> push(body)
            else -> null
        }
        val bytes = (answer?.toString() ?: "Not Found").toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", if (answer != null) "application/json; charset=utf-8" else "text/plain")
        ex.sendResponseHeaders(if (answer != null) 200 else 404, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun form(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val v = if ('=' in it) it.substringAfter('=') else ""
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }
    private fun error(message: String) = json("status" to "error", "message" to message)
    private fun userById(id: String?) = users.firstOrNull { it.id == id }

    private fun login(f: Map<String, String>): JSONObject {
        val user = users.firstOrNull { it.username == f["username"] }
        return if (user != null && user.password == f["password"]) json("status" to "success", "userid" to user.id)
        else json("status" to "invalid", "message" to "Wrong username or password")
    }

    private fun branches(q: Map<String, String>): JSONObject {
        val user = userById(q["userid"]) ?: return error("Unknown user")
        val data = JSONArray()
        user.branches.forEach { data.put(json("id" to it.id, "branchname" to it.name)) }
        return json("status" to "success", "data" to data)
    }

    private fun saveConfig(f: Map<String, String>): JSONObject {
        val user = userById(f["userid"]) ?: return error("Unknown user")
        val branchId = f["branchid"].orEmpty()
        val deviceId = f["deviceid"].orEmpty()
        val endpoint = f["endpoint"].orEmpty()
        val transType = f["transtype"].orEmpty().lowercase()
        if (user.branches.none { it.id == branchId }) return error("Branch $branchId does not belong to this user")
        if (deviceId.isBlank()) return error("Device id is required")
        if (endpoint.isBlank()) return error("Endpoint is required")
        if (transType != "paybill" && transType != "sendmoney") return error("Unknown transaction type '$transType'")
        val created = synchronized(lock) {
            val key = deviceId to branchId
            val old = configMap[key]
            val apiKey = old?.apiKey ?: ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
            configMap[key] = MpesaConfig(deviceId, branchId, user.id, f["baseurl"].orEmpty(), endpoint, transType, apiKey)
            old == null
        }
        return json("status" to "success", "message" to if (created) "Configuration saved" else "Configuration updated")
    }

    private fun getConfig(q: Map<String, String>): JSONObject {
        val c = synchronized(lock) { configMap[q["deviceid"].orEmpty() to q["branchid"].orEmpty()] }
            ?: return error("No configuration found for this device and branch")
        return json("status" to "success", "apikey" to c.apiKey, "endpoint" to c.endpoint, "transtype" to c.transType)
    }

    /** The app's default relative endpoint, plus the path of every saved endpoint. */
    private fun pushPaths(): Set<String> = synchronized(lock) {
        setOf("/pos/controllers/mpesaoffline") + configMap.values.mapNotNull {
            runCatching { URI(it.endpoint).rawPath?.replace(Regex("/+"), "/") }.getOrNull()
        }
    }

    private fun push(f: Map<String, String>): JSONObject {
        val apiKey = f["apikey"].orEmpty()
        val deviceId = f["deviceid"].orEmpty()
        val config = synchronized(lock) { configMap.values.firstOrNull { it.apiKey == apiKey && it.deviceId == deviceId } }
        if (apiKey.isBlank() || config == null) return error("Invalid API key")
        val transType = f["transtype"].orEmpty().lowercase().ifBlank { config.transType }
        val message = f["message"].orEmpty()
        val m = (if (transType == "sendmoney") SEND_MONEY else PAYBILL_TILL).find(message.trim())
            ?: return json("status" to "invalid_format", "match" to false, "message" to "Message format not recognised")
        val (code, amount, payer, phone, date, time) = m.destructured
        val tx = Transaction(code, amount, payer.trim(), phone, "$date $time", transType, deviceId, config.branchId, message)
        synchronized(lock) {
            if (recorded.any { it.code == code }) return json("status" to "error", "match" to true, "message" to "Transaction $code already recorded")
            recorded.add(tx)
        }
        return json("status" to "success", "message" to "Transaction $code of Ksh $amount recorded", "match" to true)
    }

    companion object {
        private const val TAIL = """ (\+?[0-9*]{9,13}) on (\d{1,2}/\d{1,2}/\d{2,4}) at (\d{1,2}:\d{2}\s?[AaPp][Mm])"""
        /** "QAB1CD2EF3 Confirmed. Ksh1,250.00 received from JOHN DOE 254712345678 on 12/12/26 at 10:15 AM. ..." */
        val PAYBILL_TILL = Regex("""^([A-Z0-9]{10}) Confirmed\.\s*Ksh\s?([0-9,]+\.\d{2}) received from (.+?)$TAIL""")
        /** "QAB1CD2EF3 Confirmed. You have received Ksh500.00 from JANE DOE 0712345678 on 12/12/26 at 9:05 PM ..." */
        val SEND_MONEY = Regex("""^([A-Z0-9]{10}) Confirmed\.\s*You have received Ksh\s?([0-9,]+\.\d{2}) from (.+?)$TAIL""")
    }
}
