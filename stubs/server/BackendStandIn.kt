// Stand-in for the Supabase backend (GoTrue auth, PostgREST tables + RPC, Storage objects, the
// send-ptt-clip edge function) and for the app's update feed. Serves in-memory data seeded from
// the classpath resource /seed.json on 127.0.0.1, for tests and local runs of the app.
package com.solribex.sped.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors

object BackendStandIn {
    private class User(val id: String, val email: String, val password: String)
    private class Reply(
        val code: Int,
        val body: ByteArray? = null,
        val type: String = "application/json",
    )

    private val lock = Any()
    private var baseUrl: String? = null
    private var users = listOf<User>()
    private val tables = mutableMapOf<String, MutableList<JsonObject>>()
    private val objects = mutableMapOf<String, ByteArray>()          // "bucket/path" -> bytes
    private val sessions = mutableMapOf<String, String>()            // access token -> user id
    private val refreshTokens = mutableMapOf<String, String>()       // refresh token -> user id
    private val nonFilterParams = setOf("select", "order", "limit", "offset", "columns", "on_conflict")

    val pushLog: MutableList<String> = Collections.synchronizedList(mutableListOf())
    @Volatile var feedVersion: String = ""
    /** Uploads whose object path contains this fail with 500 (how a test makes one send fail); reset() clears it. */
    @Volatile var failUploadsContaining: String? = null
    /** When set, sign-out (logout) fails with 500 (how a test makes the auth call fail); reset() clears it. */
    @Volatile var failSignOut = false

    /** Starts the server once per JVM (later calls just return the URL); the first call also resets the data. */
    fun start(): String = synchronized(lock) {
        baseUrl?.let { return it }
        reset()
        val port = System.getProperty("sped.backend.port")?.toIntOrNull() ?: 0
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        server.createContext("/") { serve(it) }
        // The JDK's dispatcher thread inherits the daemon flag of the thread that starts the server.
        Thread { server.start() }.apply { isDaemon = true; start(); join() }
        "http://127.0.0.1:${server.address.port}".also { baseUrl = it }
    }

    /** Reloads every table, the users and feedVersion from seed.json; clears storage, sessions and pushLog. */
    fun reset() = synchronized(lock) {
        val text = BackendStandIn::class.java.getResource("/seed.json")?.readText()
            ?: error("seed.json not found on the classpath")
        val seed = Json.parseToJsonElement(text).jsonObject
        users = seed.getValue("users").jsonArray.map { it.jsonObject }
            .map { User(it.str("id")!!, it.str("email")!!, it.str("password")!!) }
        tables.clear()
        seed.getValue("tables").jsonObject.forEach { (name, rows) -> tables[name] = rows.jsonArray.map { it.jsonObject }.toMutableList() }
        objects.clear(); sessions.clear(); refreshTokens.clear(); pushLog.clear()
        feedVersion = seed.str("update_version")!!
        failUploadsContaining = null
        failSignOut = false
    }

    /** Snapshot of a table's current rows. */
    fun rows(table: String): List<JsonObject> = synchronized(lock) {
        tables[table]?.toList() ?: throw IllegalArgumentException("unknown table $table")
    }

    private fun serve(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.readBytes()
            synchronized(lock) { route(ex, body) }
        } catch (e: Exception) {
            // Any exception becomes a 500 here, including a request body that is not valid JSON,
            // whereas PostgREST answers a malformed JSON body with a 400.
            json(500, obj("message" to (e.message ?: e.toString()), "code" to "500"))
        }
        try {
            ex.responseHeaders.set("Content-Type", reply.type)
            val bytes = reply.body
            if (bytes == null || bytes.isEmpty()) ex.sendResponseHeaders(reply.code, -1)
            else { ex.sendResponseHeaders(reply.code, bytes.size.toLong()); ex.responseBody.write(bytes) }
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, body: ByteArray): Reply {
        val method = ex.requestMethod
        val path = ex.requestURI.path
        val params = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .map { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        // A known access token is accepted at any time, because nothing checks its exp claim, so
        // the advertised 3600-second expiry never takes effect; GoTrue and PostgREST reject an
        // expired JWT.
        val user = bearer?.let { sessions[it] }?.let { id -> users.first { it.id == id } }
        return when {
            path == "/auth/v1/token" && method == "POST" ->
                token(params.firstOrNull { it.first == "grant_type" }?.second, parse(body).jsonObject)
            path == "/auth/v1/user" && method == "GET" ->
                user?.let { json(200, userJson(it)) } ?: json(401, obj("code" to 401, "msg" to "invalid JWT", "error" to "unauthorized"))
            // Sign-out revokes the user's refresh tokens; an access token, like a JWT, stays valid until it expires.
            path == "/auth/v1/logout" && method == "POST" -> if (failSignOut) json(500, obj("code" to 500, "msg" to "Sign-out failed")) else { user?.let { u -> refreshTokens.values.removeAll { it == u.id } }; Reply(204) }
            path == "/updates/version.json" && method == "GET" -> json(200, obj("version" to feedVersion))
            path.startsWith("/updates/sped-") && path.endsWith(".apk") && method == "GET" ->
                if (path.removePrefix("/updates/sped-").removeSuffix(".apk") == feedVersion)
                    Reply(200, "PK\u0003\u0004sped-$feedVersion".toByteArray(), "application/vnd.android.package-archive")
                else notFound()
            path.startsWith("/rest/v1/") ->
                if (user == null) json(401, obj("message" to "JWT required", "code" to "PGRST301"))
                else rest(method, path.removePrefix("/rest/v1/"), params, ex, body, user)
            path.startsWith("/storage/v1/object/") ->
                if (user == null) json(401, obj("statusCode" to "401", "error" to "Unauthorized", "message" to "Invalid JWT"))
                else storage(method, path.removePrefix("/storage/v1/object/"), body)
            path == "/functions/v1/send-ptt-clip" && method == "POST" ->
                if (user == null) json(401, obj("code" to 401, "message" to "Invalid JWT")) else sendPttClip(parse(body).jsonObject)
            else -> notFound()
        }
    }

    // ---- auth ----

    private fun token(grant: String?, body: JsonObject): Reply {
        val user = when (grant) {
            "password" -> users.firstOrNull { it.email.equals(body.str("email"), ignoreCase = true) && it.password == body.str("password") }
            "refresh_token" -> refreshTokens[body.str("refresh_token")]?.let { id -> users.first { it.id == id } }
            else -> null
        } ?: return json(400, obj("error" to "invalid_grant", "error_description" to "Invalid login credentials",
            "code" to 400, "msg" to "Invalid login credentials", "error_code" to "invalid_credentials"))
        val now = Instant.now().epochSecond
        val access = jwt(user, now)
        val refresh = UUID.randomUUID().toString().replace("-", "")
        sessions[access] = user.id
        refreshTokens[refresh] = user.id
        return json(200, obj("access_token" to access, "token_type" to "bearer", "expires_in" to 3600,
            "expires_at" to now + 3600, "refresh_token" to refresh, "user" to userJson(user)))
    }

    /** A JWT-shaped, unsigned random token (clients that peek at the payload find sub/exp/email). */
    private fun jwt(user: User, now: Long): String {
        fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())
        val payload = obj("sub" to user.id, "email" to user.email, "aud" to "authenticated", "role" to "authenticated",
            "iat" to now, "exp" to now + 3600, "session_id" to UUID.randomUUID().toString())
        return b64("""{"alg":"HS256","typ":"JWT"}""") + "." + b64(payload.toString()) + "." + b64(UUID.randomUUID().toString())
    }

    private fun userJson(u: User) = obj("id" to u.id, "aud" to "authenticated", "role" to "authenticated", "email" to u.email,
        "app_metadata" to obj("provider" to "email"), "user_metadata" to obj(), "identities" to JsonArray(emptyList()),
        "created_at" to "2024-01-01T00:00:00Z", "updated_at" to "2024-01-01T00:00:00Z")

    // ---- PostgREST ----

    private fun rest(method: String, name: String, params: List<Pair<String, String>>, ex: HttpExchange, body: ByteArray, user: User): Reply {
        if (name == "rpc/claim_classroom_membership" && method == "POST") return claimClassroomMembership(user)
        val table = tables[name] ?: return json(404, obj("message" to "relation does not exist", "code" to "42P01"))
        val prefer = ex.requestHeaders["Prefer"].orEmpty().joinToString(",")
        val param = { key: String -> params.firstOrNull { it.first == key }?.second }
        // Only eq and in filters are kept. Any other operator, such as neq, gt or like, is
        // dropped, so it widens the result instead of narrowing it as PostgREST would. order,
        // limit and offset are ignored too, and rows come back in insertion order.
        val filters = params.filter { (k, v) -> k !in nonFilterParams && v.substringBefore('.') in setOf("eq", "in") }
        val matching = { row: JsonObject -> filters.all { (col, f) -> matches(row[col], f) } }
        val answer = { code: Int, rows: List<JsonObject> ->
            if (method == "GET" || "return=representation" in prefer) rowsReply(code, rows, param("select"))
            else Reply(if (method == "POST") 201 else 204)
        }
        // Only GET, POST and PATCH are served on tables; a DELETE gets 404 here, where PostgREST
        // would delete the matching rows.
        return when (method) {
            "GET" -> answer(200, table.filter(matching))
            "POST" -> {
                val conflictCols = if ("resolution=merge-duplicates" in prefer) (param("on_conflict") ?: "id").split(',').map { it.trim() } else null
                answer(201, rowsOf(parse(body)).map { row ->
                    val i = conflictCols?.let { cols -> table.indexOfFirst { old -> cols.all { old.str(it) != null && old.str(it) == row.str(it) } } } ?: -1
                    if (i >= 0) JsonObject(table[i] + row.filterKeys { it != "id" }).also { table[i] = it }
                    else JsonObject(row.toMutableMap().apply {
                        if (this["id"] == null || this["id"] is JsonNull) this["id"] = JsonPrimitive(UUID.randomUUID().toString())
                        if (this["created_at"] == null) this["created_at"] = JsonPrimitive(Instant.now().toString())
                    }).also { table += it }
                })
            }
            "PATCH" -> { // used by tests to change the seeded data
                val changes = parse(body).jsonObject
                answer(200, table.indices.filter { matching(table[it]) }.map { i -> JsonObject(table[i] + changes).also { table[i] = it } })
            }
            else -> notFound()
        }
    }

    private fun matches(value: JsonElement?, filter: String): Boolean {
        val s = value.text()
        val arg = filter.substringAfter('.')
        return when (filter.substringBefore('.')) {
            "eq" -> s == arg
            "in" -> s in arg.removePrefix("(").removeSuffix(")").split(',').map { it.trim().removeSurrounding("\"") }
            else -> true
        }
    }

    private fun rowsReply(code: Int, rows: List<JsonObject>, select: String?): Reply {
        // select handles a flat column list only. Any "*" keeps whole rows, and embedded relations
        // or renamed columns that PostgREST would resolve are taken as plain key names, so they
        // match nothing and are dropped.
        val cols = select?.split(',')?.map { it.trim() }?.takeUnless { "*" in it }
        return json(code, JsonArray(rows.map { r -> if (cols == null) r else JsonObject(r.filterKeys { it in cols }) }))
    }

    private fun claimClassroomMembership(user: User): Reply {
        val members = tables.getValue("classroom_members")
        tables.getValue("staff_members").filter { it.str("email").equals(user.email, ignoreCase = true) }.forEach { staff ->
            if (members.none { it.str("user_id") == user.id && it.str("owner_id") == staff.str("owner_id") }) {
                members += obj("id" to UUID.randomUUID().toString(), "owner_id" to staff["owner_id"], "user_id" to user.id,
                    "role" to staff["role"], "staff_id" to staff["id"], "created_at" to Instant.now().toString())
            }
        }
        return Reply(204)
    }

    // ---- storage and edge function ----

    private fun storage(method: String, rest: String, body: ByteArray): Reply = when (method) {
        "GET" -> objects[rest.removePrefix("authenticated/")]?.let { Reply(200, it, "application/octet-stream") }
            ?: json(404, obj("statusCode" to "404", "error" to "not_found", "message" to "Object not found"))
        "POST", "PUT" -> if (failUploadsContaining?.let { it in rest } == true) json(500, obj("statusCode" to "500", "error" to "internal", "message" to "Upload of $rest failed"))
        else { objects[rest] = body; json(200, obj("Key" to rest, "Id" to UUID.randomUUID().toString())) }
        else -> notFound()
    }

    private fun sendPttClip(body: JsonObject): Reply {
        val clip = tables.getValue("ptt_clips").firstOrNull { it.str("id") == body.str("clipId") }
            ?: return json(404, obj("error" to "not_found", "message" to "Clip not found"))
        val channel = clip.str("channel") ?: clip.str("ptt_channel")
        val devices = tables.getValue("device_push_tokens").filter { it.str("owner_id") == clip.str("owner_id") && it.str("ptt_channel") == channel }
        devices.forEach { device ->
            val line = "push token=${device.str("fcm_token")} type=ptt_clip storagePath=${clip.str("storage_path")}"
            pushLog += line
            println(line)
        }
        return json(200, obj("sent" to devices.size))
    }

    // ---- helpers ----

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
    private fun parse(body: ByteArray): JsonElement = if (body.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(body.decodeToString())
    private fun rowsOf(e: JsonElement) = if (e is JsonArray) e.map { it.jsonObject } else listOf(e.jsonObject)
    private fun JsonElement?.text() = (this as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
    private fun JsonObject.str(key: String) = this[key].text()
    private fun json(code: Int, body: JsonElement) = Reply(code, body.toString().toByteArray())
    private fun notFound() = json(404, obj("message" to "Not found", "code" to "404"))

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (k, v) ->
        k to when (v) {
            null -> JsonNull
            is JsonElement -> v
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            else -> JsonPrimitive(v.toString())
        }
    })
}
