// Stands in for the app's backend (https://www.backend.example/api/...) and for the translation
// service (https://translation.googleapis.com/language/translate/v2): a small HTTP server on the
// JDK's com.sun.net.httpserver, on 127.0.0.1, state in memory, content from the data folder
// (stubs/backend/data, or -Dbackend.data / BACKEND_DATA). BackendRoute.install(port) sends Fuel's
// requests for both hosts here; the file URLs in its replies name its own address.
//
// Content format of /api/app (the app's parser is written against it):
//   {"response": {"app_id": 918, "lang": "fr", "full": true|false, "update_time": <seconds>,
//     "preferences": {...}, "categories": [...], "sheets": [...], "messages": [...], "ads": [...],
//     "surveys": [...], "tags": [...], "shippingOptions": [...], "orders": [...]}}
// Each object carries its Realm model's fields under the model's field names plus "update_time"
// (seconds of its last change); data/app.json "defaults" lists the fields of each kind of object,
// nested ones included (images, places, attachments, formComponents, answers, options). With
// update=T > 0 only objects changed after T are listed ("full": false). Dates are
// "yyyy-MM-dd HH:mm:ss" strings. Links are ids (category.sheetIds, sheet.tags, sheet.relatedSheetIds,
// ad.sheetIds). Sheet types: article, event, product, audio, gallery, info, quizz, free_quizz,
// puzzle, form. "orders" (with user_id: those changed after update, all with order_history=1) are Purchase objects: id, date,
// paymentType (in_app|removal), paymentMethod, price, discount, tax, items [{sheetId, title,
// quantity, price (line amount: unit price with its options x quantity), variations [{title, price}]}], paid, status.
// In app.json "name@en" is the English value of "name"; a language without its own value gets
// the first language's, and a sheet's or message's originalLanguage says which.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

@Suppress("UNCHECKED_CAST")
class BackendServer private constructor(val dataDir: File, requestedPort: Int) {
    class ReceivedRequest(val method: String, val path: String, val params: List<Pair<String, String>>) {
        fun param(name: String): String? = params.firstOrNull { it.first == name }?.second
    }

    class ReceivedFile(val name: String, val fileName: String, val contentType: String, val bytes: ByteArray)

    class FormSubmission(val fields: List<Pair<String, String>>, val files: List<ReceivedFile>) {
        fun field(name: String): String? = fields.firstOrNull { it.first == name }?.second
    }

    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private val lock = Any()
    private val random = SecureRandom()
    val appId: Long
    val languages: List<String>
    @Volatile var androidVersionCode: Long
    /** Seconds of the latest change to the content (or to an order); /api/update compares to it. */
    @Volatile var updateTime: Long
        private set
    private val content = LinkedHashMap<String, MutableMap<String, Any?>>()
    private val users = ArrayList<MutableMap<String, Any?>>()
    private val resetCodes = HashMap<String, String>()
    private val loginCodes = HashMap<String, String>()
    private val orders = ArrayList<MutableMap<String, Any?>>()
    private var nextOrderId = 1001L

    val requests = CopyOnWriteArrayList<ReceivedRequest>()
    val forms = CopyOnWriteArrayList<FormSubmission>()
    val surveyResults = CopyOnWriteArrayList<Map<String, Any?>>()
    val statsResults = CopyOnWriteArrayList<Map<String, Any?>>()
    val dataRequests = CopyOnWriteArrayList<Map<String, Any?>>()
    val translations = CopyOnWriteArrayList<Pair<String, List<String>>>()

    private val executor: ExecutorService = Executors.newFixedThreadPool(4) { r ->
        Thread(r, "backend-stand-in").apply { isDaemon = true }
    }
    private val http: HttpServer
    val port: Int
    val url: String get() = "http://127.0.0.1:$port"

    init {
        val raw = Json.parse(File(dataDir, "app.json").readText()) as Map<String, Any?>
        val app = raw["app"] as Map<String, Any?>
        appId = (app["id"] as Number).toLong()
        languages = (app["languages"] as List<*>).map { it.toString() }
        androidVersionCode = (app["android_version_code"] as? Number)?.toLong() ?: 0L
        val start = now()
        updateTime = start
        val defaults = raw["defaults"] as? Map<String, Any?> ?: emptyMap()
        for (lang in languages) {
            val root = resolve(raw, lang, defaults) as MutableMap<String, Any?>
            (root["preferences"] as MutableMap<String, Any?>)["languages"] = languages
            for (key in LISTS) {
                if (root[key] !is List<*>) root[key] = ArrayList<Any?>()
                (root[key] as List<MutableMap<String, Any?>>).forEachIndexed { i, item ->
                    if (key == "sheets" || key == "messages") {
                        val own = lang == languages[0] || (raw[key] as List<Map<String, Any?>>)[i].keys.any { it.endsWith("@$lang") }
                        item["originalLanguage"] = if (own) lang else languages[0]
                    }
                }
            }
            for (item in listOf(root["preferences"]) + LISTS.flatMap { root[it] as List<*> }) (item as MutableMap<String, Any?>).putIfAbsent("update_time", start)
            root.remove("app")
            content[lang] = root
        }
        val seeded = File(dataDir, "users.json").takeIf { it.exists() }?.let { Json.parse(it.readText()) as List<*> }
        seeded.orEmpty().forEach { users.add(LinkedHashMap(it as Map<String, Any?>)) }

        http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0)
        http.executor = executor
        http.createContext("/") { exchange -> serve(exchange) }
        http.start()
        port = http.address.port
    }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    /** The billing stand-in stores orders unpaid; only this call marks one paid. */
    fun markPaid(orderId: Long): Boolean = synchronized(lock) {
        val order = orders.firstOrNull { it["id"] == orderId } ?: return false
        order["paid"] = true
        order["status"] = "paid"
        order["update_time"] = bump()
        true
    }

    /** Changes a sheet's title (in [lang], or in every language) and bumps its update time. */
    fun touchSheet(id: String, newTitle: String? = null, lang: String? = null): Long =
        updateObject("sheets", id, lang) { if (newTitle != null) it["title"] = newTitle }

    /** Applies [change] to the object [id] of list [key] (in [lang] or all languages); bumps its update time. */
    fun updateObject(key: String, id: String, lang: String? = null, change: (MutableMap<String, Any?>) -> Unit): Long =
        synchronized(lock) {
            val time = bump()
            var found = false
            for ((language, root) in content) {
                val obj = (root[key] as List<MutableMap<String, Any?>>).firstOrNull { it["id"].toString() == id } ?: continue
                found = true
                if (lang == null || lang == language) change(obj)
                obj["update_time"] = time
            }
            require(found) { "no $key object $id" }
            time
        }

    fun sheet(id: String, lang: String = languages[0]): Map<String, Any?>? = synchronized(lock) {
        (content[lang]?.get("sheets") as List<Map<String, Any?>>?)?.firstOrNull { it["id"].toString() == id }?.let { LinkedHashMap(it) }
    }

    fun orders(): List<Map<String, Any?>> = synchronized(lock) { orders.map { LinkedHashMap(it) } }
    fun order(id: Long): Map<String, Any?>? = orders().firstOrNull { it["id"] == id }
    fun users(): List<Map<String, Any?>> = synchronized(lock) { users.map { LinkedHashMap(it) } }
    fun user(email: String): Map<String, Any?>? = synchronized(lock) { findByEmail(email)?.let { LinkedHashMap(it) } }
    /** The reset code issued by user/recover, until user/change_password uses it. */
    fun resetCode(email: String): String? = synchronized(lock) { resetCodes[email.trim().lowercase()] }
    /** The validation code issued by user/login_with_id for this identifier. */
    fun loginCode(identifier: String): String? = synchronized(lock) { loginCodes[identifier.trim().lowercase()] }

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.path
            val body = exchange.requestBody.readBytes()
            val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
            val files = ArrayList<ReceivedFile>()
            val params = ArrayList<Pair<String, String>>()
            params.addAll(decodeForm(exchange.requestURI.rawQuery))
            when {
                type.startsWith("multipart/form-data") -> parseMultipart(body, type, params, files)
                type.startsWith("application/json") -> Unit
                else -> params.addAll(decodeForm(String(body, Charsets.UTF_8)))
            }
            requests.add(ReceivedRequest(exchange.requestMethod, path, params))
            route(exchange.requestMethod, path, params, files, body, type)
        } catch (e: Exception) {
            json(500, mapOf("response" to mapOf("status" to "error", "message" to (e.message ?: e.toString()))))
        }
        exchange.responseHeaders.set("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    private fun route(
        method: String, path: String, params: List<Pair<String, String>>, files: List<ReceivedFile>,
        body: ByteArray, type: String
    ): Reply {
        val p = params.reversed().toMap()
        if (path.startsWith("/files/")) return file(path.removePrefix("/files/"))
        if (path == "/language/translate/v2") return translate(p, params, body, type)
        if (method != "POST") return json(405, status("method_not_allowed"))
        return when (path.removePrefix("/api/").trimEnd('/')) {
            "apps" -> apps(p)
            "app" -> app(p)
            "update" -> update(p)
            "user/availability" -> account(p, listOf("email")) { user ->
                if (user == null) ok("available" to true) else withExtra(status("email_already_exists"), "available" to false)
            }
            "user/register" -> register(p)
            "user/login" -> account(p, listOf("email", "password")) { user ->
                when {
                    user == null -> status("email_unknown")
                    user["password"] != p["password"] -> status("bad_password")
                    else -> ok("user" to userJson(user))
                }
            }
            "user/login_with_id" -> loginWithId(p)
            "user/recover" -> account(p, listOf("email")) { user ->
                if (user == null) status("email_unknown") else {
                    resetCodes[user["email"].toString().lowercase()] = code()
                    ok()
                }
            }
            "user/change_password" -> account(p, listOf("email", "password", "verification_code")) { user ->
                val key = p["email"]!!.trim().lowercase()
                when {
                    user == null -> status("email_unknown")
                    resetCodes[key] == null || resetCodes[key] != p["verification_code"]!!.trim() -> status("bad_code")
                    else -> {
                        resetCodes.remove(key)
                        user["password"] = p["password"]
                        ok("user" to userJson(user))
                    }
                }
            }
            "user/data" -> byId(p, "id") { ok("user" to userJson(it)) }
            "user/request_data" -> byId(p, "user_id", "email") {
                dataRequests.add(mapOf("userId" to it["id"], "email" to p["email"], "language" to p["language"]))
                ok()
            }
            "user/delete" -> byId(p, "user_id") { user ->
                users.remove(user)
                resetCodes.remove(user["email"].toString().lowercase())
                ok()
            }
            "order/pay" -> order(p, paidInApp = true)
            "order/removal" -> order(p, paidInApp = false)
            "form" -> form(params, files)
            "surveys/results" -> results(p, surveyResults)
            "stats/results" -> results(p, statsResults)
            else -> json(404, status("not_found"))
        }
    }

    private fun apps(p: Map<String, String>): Reply {
        val since = p["update"]?.toLongOrNull() ?: 0L
        val wanted = p["app_id"]?.toLongOrNull()
        val list = synchronized(lock) {
            if ((wanted != null && wanted != appId) || (since > 0 && updateTime <= since)) emptyList()
            else listOf(mapOf(
                "id" to appId, "title" to prefs(languages[0])["title"], "languages" to languages,
                "update_time" to updateTime, "android_version_code" to androidVersionCode
            ))
        }
        return json(200, mapOf("apps" to list))
    }

    private fun app(p: Map<String, String>): Reply {
        val id = p["app_id"]?.toLongOrNull() ?: return json(400, status("missing_arguments"))
        if (id != appId) return json(404, status("id_unknown"))
        val asked = p["lang"].orEmpty()
        val lang = languages.firstOrNull { asked.startsWith(it, ignoreCase = true) } ?: languages[0]
        val since = p["update"]?.toLongOrNull() ?: 0L
        val width = p["width"]?.toIntOrNull() ?: 0
        return synchronized(lock) {
            val root = content[lang]!!
            val out = LinkedHashMap<String, Any?>()
            out["app_id"] = appId
            out["lang"] = lang
            out["full"] = since <= 0
            out["update_time"] = updateTime
            val prefs = root["preferences"] as Map<String, Any?>
            if (since <= 0 || time(prefs) > since) out["preferences"] = prefs
            for (key in LISTS) {
                out[key] = (root[key] as List<Map<String, Any?>>).filter { since <= 0 || time(it) > since }
                    .map { if (key == "sheets") sized(it, width) else it }
            }
            val userId = p["user_id"]
            if (userId != null) out["orders"] = orders.filter { it["userId"].toString() == userId && (p["order_history"] == "1" || time(it) > since) }
            json(200, mapOf("response" to out))
        }
    }

    private fun update(p: Map<String, String>): Reply {
        val id = p["app_id"]?.toLongOrNull() ?: return json(400, status("missing_arguments"))
        if (id != appId) return json(404, status("id_unknown"))
        val since = p["update"]?.toLongOrNull() ?: 0L
        val time = updateTime
        return json(200, ok("update" to (time > since), "update_time" to time, "android_version_code" to androidVersionCode))
    }

    private fun register(p: Map<String, String>): Reply = account(p, listOf("email", "password")) { user ->
        if (user != null) status("email_already_exists") else {
            val created = linkedMapOf<String, Any?>(
                "id" to (users.maxOfOrNull { (it["id"] as Number).toLong() } ?: 0L) + 1,
                "email" to p["email"]!!.trim(), "password" to p["password"],
                "firstName" to p["firstname"].orEmpty(), "lastName" to p["lastname"].orEmpty(),
                "identifier" to "", "tags" to listOf<String>(), "language" to p["content_language"].orEmpty()
            )
            users.add(created)
            ok("user" to userJson(created))
        }
    }

    private fun loginWithId(p: Map<String, String>): Reply {
        val id = p["id"]?.trim()?.takeIf { it.isNotEmpty() } ?: return json(200, status("missing_arguments"))
        return synchronized(lock) {
            val user = users.firstOrNull { it["identifier"].toString().equals(id, true) || it["id"].toString() == id }
            if (user == null) json(200, status("id_unknown")) else {
                val code = code()
                loginCodes[id.lowercase()] = code
                json(200, ok("validation_code" to code, "user" to userJson(user)))
            }
        }
    }

    /** Checks [required], then runs [action] under the lock with the account of p["email"]. */
    private fun account(
        p: Map<String, String>, required: List<String>, action: (MutableMap<String, Any?>?) -> Map<String, Any?>
    ): Reply {
        if (required.any { p[it].isNullOrBlank() }) return json(200, status("missing_arguments"))
        return synchronized(lock) { json(200, action(findByEmail(p["email"]!!))) }
    }

    private fun byId(p: Map<String, String>, key: String, vararg also: String, action: (MutableMap<String, Any?>) -> Map<String, Any?>): Reply {
        if ((listOf(key) + also).any { p[it].isNullOrBlank() }) return json(200, status("missing_arguments"))
        return synchronized(lock) {
            val user = users.firstOrNull { it["id"].toString() == p[key]!!.trim() }
            json(200, if (user == null) status("id_unknown") else action(user))
        }
    }

    private fun order(p: Map<String, String>, paidInApp: Boolean): Reply {
        if (p["user_id"].isNullOrBlank() || p["items"].isNullOrBlank()) return json(200, status("missing_arguments"))
        val items = try { Json.parse(p["items"]!!) as List<Map<String, Any?>> } catch (e: Exception) {
            return json(200, status("missing_arguments"))
        }
        return synchronized(lock) {
            if (users.none { it["id"].toString() == p["user_id"] }) return@synchronized json(200, status("id_unknown"))
            val lang = languages.firstOrNull { p["lang"].orEmpty().startsWith(it) } ?: languages[0]
            val sheets = content[lang]!!["sheets"] as List<Map<String, Any?>>
            val products = ArrayList<Map<String, Any?>>()
            var subtotal = 0.0
            for (item in items) {
                val sheetId = (item["sheet_id"] ?: item["sheetId"]).toString()
                val sheet = sheets.firstOrNull { it["id"].toString() == sheetId } ?: return@synchronized json(200, status("id_unknown"))
                val allOptions = (sheet["variationTypes"] as List<Map<String, Any?>>?).orEmpty()
                    .flatMap { (it["options"] as List<Map<String, Any?>>?).orEmpty() }
                val variations = ArrayList<Map<String, Any?>>()
                for (optionId in (item["options"] as List<*>?).orEmpty()) {
                    val option = allOptions.firstOrNull { it["id"].toString() == optionId.toString() }
                        ?: return@synchronized json(200, status("id_unknown"))
                    variations.add(mapOf("title" to option["title"], "price" to num(option["price"])))
                }
                val quantity = (item["quantity"] as? Number)?.toInt() ?: 1
                val unit = round(num(sheet["price"]) + variations.sumOf { it["price"] as Double })
                subtotal += unit * quantity
                products.add(mapOf("sheetId" to sheetId, "title" to sheet["title"], "quantity" to quantity, "price" to round(unit * quantity), "variations" to variations))
            }
            val shipping = (content[lang]!!["shippingOptions"] as List<Map<String, Any?>>).firstOrNull { it["id"].toString() == p["shipping_id"] }
            var shippingCost = num(shipping?.get("shippingCost"))
            if (shipping?.get("freeThreshold") != null && subtotal >= num(shipping["freeThreshold"])) shippingCost = 0.0
            var tax = num(shipping?.get("taxAmount"))
            if (shipping?.get("taxThreshold") != null && subtotal >= num(shipping["taxThreshold"])) tax = 0.0
            val order = linkedMapOf<String, Any?>(
                "id" to nextOrderId++, "date" to SimpleDateFormat(DATE).format(Date()),
                "paymentType" to if (paidInApp) "in_app" else "removal", "paymentMethod" to if (paidInApp) "in_app" else "",
                "price" to round(subtotal + shippingCost), "discount" to 0.0, "tax" to round(tax), "items" to products,
                "paid" to false, "status" to "unpaid", "shippingId" to p["shipping_id"].orEmpty(), "note" to p["note"].orEmpty(),
                "total" to p["total"].orEmpty(), "userId" to p["user_id"], "lang" to lang,
                "delivery" to listOf("firstname", "lastname", "phone", "address", "address2", "zipcode", "city", "country")
                    .associateWith { p[it].orEmpty() }
            )
            order["update_time"] = bump()
            orders.add(order)
            json(200, ok("order_id" to order["id"], "order" to order))
        }
    }

    private fun form(fields: List<Pair<String, String>>, files: List<ReceivedFile>): Reply {
        val sheetId = fields.firstOrNull { it.first == "sheet_id" }?.second
        val components = sheetId?.let { sheet(it) }?.get("formComponents") as List<Map<String, Any?>>?
        val missing = components.orEmpty().filter { it["required"] == true }.map { it["machineName"].toString() }
            .filter { name -> fields.none { it.first == name && it.second.isNotBlank() } && files.none { it.name == name } }
        if (missing.isNotEmpty()) return json(200, withExtra(status("missing_arguments"), "missing" to missing))
        forms.add(FormSubmission(fields, files))
        return json(200, ok("id" to forms.size))
    }

    private fun results(p: Map<String, String>, store: MutableList<Map<String, Any?>>): Reply {
        if (p["app_id"].isNullOrBlank() || p["items"] == null) return json(200, status("missing_arguments"))
        val items = try { Json.parse(p["items"]!!) } catch (e: Exception) { p["items"] }
        store.add(p + ("items" to items))
        return json(200, ok())
    }

    /** The translation stand-in marks each text with its target language: "[en] text". */
    private fun translate(p: Map<String, String>, params: List<Pair<String, String>>, body: ByteArray, type: String): Reply {
        // The real Cloud Translation v2 endpoint requires an API key and honours source and
        // format. This stub reads none of them, so requests without a key succeed. It also never
        // returns detectedSourceLanguage, and each text comes back only prefixed with the target,
        // not translated.
        var target = p["target"]
        var texts = params.filter { it.first == "q" }.map { it.second }
        if (type.startsWith("application/json")) {
            val request = Json.parse(String(body, Charsets.UTF_8)) as Map<String, Any?>
            target = request["target"]?.toString() ?: target
            texts = when (val q = request["q"]) { is List<*> -> q.map { it.toString() }; null -> texts; else -> listOf(q.toString()) }
        }
        if (target.isNullOrBlank()) return json(400, mapOf("error" to mapOf("code" to 400, "message" to "Missing required field target")))
        translations.add(target to texts)
        return json(200, mapOf("data" to mapOf("translations" to texts.map { mapOf("translatedText" to "[$target] $it") })))
    }

    private fun file(name: String): Reply {
        val dir = File(dataDir, "files").canonicalFile
        val f = File(dir, name).canonicalFile
        if (!f.path.startsWith(dir.path + File.separator) || !f.isFile) return json(404, status("not_found"))
        val type = when (f.extension.lowercase()) {
            "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "pdf" -> "application/pdf"
            "wav" -> "audio/wav"; "mp3" -> "audio/mpeg"; "gpx" -> "application/gpx+xml"; else -> "application/octet-stream"
        }
        return Reply(200, f.readBytes(), type)
    }

    private fun prefs(lang: String) = content[lang]!!["preferences"] as Map<String, Any?>

    private fun findByEmail(email: String) = users.firstOrNull { it["email"].toString().equals(email.trim(), true) }

    private fun userJson(user: Map<String, Any?>) = linkedMapOf(
        "id" to user["id"], "email" to user["email"], "firstName" to user["firstName"], "lastName" to user["lastName"],
        "identifier" to user["identifier"], "language" to user["language"],
        "tags" to (user["tags"] as List<*>?).orEmpty().map { mapOf("name" to it) }
    )

    /** Adds sized image URLs for the asked screen width (the static file route ignores the query). */
    private fun sized(sheet: Map<String, Any?>, width: Int): Map<String, Any?> {
        val images = sheet["images"] as List<Map<String, Any?>>? ?: return sheet
        val copy = LinkedHashMap(sheet)
        copy["images"] = images.map { img ->
            val imageUrl = img["url"].toString()
            LinkedHashMap(img).apply {
                put("largeImageUrl", if (width > 0) "$imageUrl?w=$width" else imageUrl)
                put("smallImageUrl", if (width > 0) "$imageUrl?w=${maxOf(1, width / 3)}" else imageUrl)
            }
        }
        return copy
    }

    private fun bump(): Long {
        updateTime = maxOf(now(), updateTime + 1)
        return updateTime
    }

    private fun code() = String.format("%04d", random.nextInt(10000))

    /** Picks [lang]'s values ("key@lang"); objects of a list or field named K get defaults[K]'s missing fields. */
    private fun resolve(v: Any?, lang: String, defaults: Map<String, Any?>, kind: String? = null): Any? = when (v) {
        is Map<*, *> -> LinkedHashMap<String, Any?>().also { out ->
            for ((k, x) in v) {
                val key = k.toString()
                if ('@' !in key && key != "defaults") out[key] = resolve(if (v.containsKey("$key@$lang")) v["$key@$lang"] else x, lang, defaults, key)
            }
            (defaults[kind] as? Map<*, *>)?.forEach { (k, d) -> if (k.toString() !in out) out[k.toString()] = resolve(d, lang, emptyMap()) }
        }
        is List<*> -> v.mapTo(ArrayList()) { resolve(it, lang, defaults, kind) }
        else -> v
    }

    /** File URLs name this server's own address, so that any HTTP client (Picasso too) reaches them. */
    private fun json(code: Int, value: Any?) = Reply(code, Json.write(value).replace("https://www.backend.example/files/", "$url/files/").toByteArray(Charsets.UTF_8))

    companion object {
        const val DATE = "yyyy-MM-dd HH:mm:ss"
        private val LISTS = listOf("categories", "sheets", "messages", "ads", "surveys", "tags", "shippingOptions")

        /** Port from -Dbackend.port or BACKEND_PORT; 0 (a free port) when unset. */
        fun configuredPort(): Int =
            (System.getProperty("backend.port") ?: System.getenv("BACKEND_PORT"))?.toIntOrNull() ?: 0

        /** Data folder from -Dbackend.data or BACKEND_DATA, else stubs/backend/data (relative to the repo root). */
        fun defaultDataDir(): File =
            File(System.getProperty("backend.data") ?: System.getenv("BACKEND_DATA") ?: "stubs/backend/data")

        fun start(port: Int = configuredPort(), dataDir: File = defaultDataDir()): BackendServer =
            BackendServer(dataDir, port)

        private fun now() = System.currentTimeMillis() / 1000
        private fun time(item: Map<String, Any?>) = (item["update_time"] as? Number)?.toLong() ?: 0L
        private fun num(v: Any?) = (v as? Number)?.toDouble() ?: v?.toString()?.toDoubleOrNull() ?: 0.0
        private fun round(d: Double) = Math.round(d * 100) / 100.0
        private fun status(s: String) = mapOf("response" to mapOf("status" to s))
        private fun ok(vararg extra: Pair<String, Any?>) = mapOf("response" to (mapOf<String, Any?>("status" to "ok") + extra))
        private fun withExtra(reply: Map<String, Any?>, extra: Pair<String, Any?>): Map<String, Any?> =
            mapOf("response" to ((reply["response"] as Map<String, Any?>) + extra))

        private fun decodeForm(text: String?): List<Pair<String, String>> =
            text.orEmpty().split('&').filter { it.isNotEmpty() }.map {
                val i = it.indexOf('=')
                val k = if (i < 0) it else it.substring(0, i)
                val v = if (i < 0) "" else it.substring(i + 1)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }

        /** multipart/form-data: plain fields go to [fields], parts with a filename to [files]. */
        private fun parseMultipart(body: ByteArray, type: String, fields: MutableList<Pair<String, String>>, files: MutableList<ReceivedFile>) {
            val boundary = type.substringAfter("boundary=", "").substringBefore(';').trim('"', ' ')
            if (boundary.isEmpty()) return
            val text = String(body, Charsets.ISO_8859_1)
            val delimiter = "--$boundary"
            var pos = text.indexOf(delimiter)
            while (pos >= 0) {
                val start = pos + delimiter.length
                if (text.startsWith("--", start)) break
                val next = text.indexOf(delimiter, start)
                if (next < 0) break
                val part = text.substring(start, next).removePrefix("\r\n").removeSuffix("\r\n")
                val split = part.indexOf("\r\n\r\n")
                if (split >= 0) {
                    val headers = part.substring(0, split)
                    val data = part.substring(split + 4).toByteArray(Charsets.ISO_8859_1)
                    val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
                    val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1).orEmpty()
                    val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                    val partType = headers.lines().firstOrNull { it.startsWith("Content-Type", true) }
                        ?.substringAfter(':')?.trim() ?: "application/octet-stream"
                    if (fileName == null) fields.add(name to String(data, Charsets.UTF_8))
                    else files.add(ReceivedFile(name, fileName, partType, data))
                }
                pos = next
            }
        }
    }
}

/** Starts the stand-in alone: port from the first argument, -Dbackend.port or BACKEND_PORT. */
fun main(args: Array<String>) {
    val server = BackendServer.start(args.firstOrNull()?.toIntOrNull() ?: BackendServer.configuredPort())
    println("Backend stand-in listening on ${server.url} (data: ${server.dataDir.absolutePath})")
}
