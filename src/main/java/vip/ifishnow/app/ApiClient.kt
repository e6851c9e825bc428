/*
 * Sends HTTP requests to the app's backend over HttpURLConnection, carrying a per-install id, a
 * WebView-derived user agent and cookies pooled from the WebView CookieManager and
 * EncryptedCookieStore. initialize must run first, since app backs the preferences, install id and
 * user agent. request is the general path: openConnection builds the connection and attachCookies
 * adds cookies. POST bodies also get a header from computeSignature. After the response,
 * logPinCheck records the TLS outcome and storeCookies routes Set-Cookie headers back to the two
 * stores. postJson and getJsonObject are narrower variants of that sequence, while compareVersions
 * and sha256Hex stand alone.
 */
package vip.ifishnow.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebSettings
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import org.json.JSONObject

object ApiClient {
    /**
     * Application context set by initialize; reading it before then throws because it is lateinit.
     */
    lateinit var app: Context

    /**
     * Written by initialize and read from whatever threads issue requests, hence volatile; keeps
     * this built-in default if the WebView lookup fails.
     */
    @Volatile
    private var userAgent: String = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36"

    /**
     * Returns a random UUID generated on the first call and stored under install_id, so it stays
     * the same until app data is cleared. The default argument reads app, so initialize must have
     * run unless a context is passed.
     */
    fun getInstallId(ctx: Context = app): String {
        val prefs: SharedPreferences = ctx.getSharedPreferences("ifishnow", Context.MODE_PRIVATE)
        var id: String? = prefs.getString("install_id", null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString("install_id", id).apply()
        }
        return id
    }

    /**
     * Full User-Agent sent by openConnection: the WebView string followed by the app tag, which
     * embeds the install id.
     */
    fun getUserAgent(): String {
        return ApiClient.userAgent + ApiClient.getAppTag()
    }

    fun getAppTag(): String {
        return " iFishNowApp/2.0.4 (" + ApiClient.getInstallId() + ")"
    }

    /**
     * Keeps the application context rather than the caller's, so the singleton does not hold an
     * Activity. Any Throwable from the WebView lookup leaves the previous user agent in place.
     */
    fun initialize(ctx: Context) {
        ApiClient.app = ctx.getApplicationContext()
        ApiClient.userAgent = try {
            WebSettings.getDefaultUserAgent(ApiClient.app)
        } catch (e: Throwable) {
            ApiClient.userAgent
        }
    }

    fun getPreferences(): SharedPreferences {
        return ApiClient.app
            .getSharedPreferences("ifishnow", Context.MODE_PRIVATE)
    }

    /**
     * When called with an empty name, as computeSignature does, a non-empty EncryptedCookieStore
     * value for the server's origin is returned first. Otherwise the WebView cookie string is
     * scanned for a pair starting with name= and its value is returned. The result is empty when
     * CookieManager throws, has nothing for the server, or no pair matches.
     */
    fun getCookie(server: String, name: String): String {
        if (name == "") {
            val cached: String = EncryptedCookieStore.instance.getCookieValue(ApiClient.getOrigin(server))
            if (cached.isNotEmpty()) return cached
        }
        val all: String? = try {
            CookieManager.getInstance().getCookie(server)
        } catch (t: Throwable) {
            null
        }
        if (all == null) return ""
        for (raw: String in all.split(*charArrayOf())) {
            val pair: String = raw.trim()
            if (pair.startsWith(name + "=")) {
                // The value is everything after the first =, so a value that itself contains =
                // stays whole.
                return pair.substring(name.length + 1)
            }
        }
        return ""
    }

    fun getOrigin(u: String): String {
        val url: URL = URL(u)
        val port: String = if (url.port > 0) (":" + url.port) else ""
        return url.protocol + "://" + url.host + port
    }

    /**
     * Hashes the cookie value that getCookie finds for this server and keeps the first 32
     * characters of sha256Hex's result.
     */
    fun computeSignature(server: String): String {
        val cookieValue: String? = ApiClient.getCookie(server, "")
        return sha256Hex("" + cookieValue).substring(0, 32)
    }

    /**
     * Returns an HttpResult instead of throwing. On any Exception the code is 0, the text is empty
     * and the third field holds the exception's simple class name and message. Redirects are not
     * followed, so a 3xx response comes back with its Location header as the last field.
     */
    fun request(
        baseUrl: String, method: String, path: String, body: Any?, asForm: Boolean, timeoutMs: Int = 20000
    ): HttpResult {
        val url: String = if (path.startsWith("http")) path else (baseUrl.trimEnd('/') + (if (path.startsWith("/")) path else "/$path"))
        var c: HttpURLConnection? = null
        return try {
            c = ApiClient.openConnection(url, method, timeoutMs)
            ApiClient.attachCookies(c, url)
            c.setRequestProperty("Accept", "application/json, text/plain, */*")
            if (method == "POST") {
                // Only POST requests carry the signature, which is computed from baseUrl rather
                // than from the full url.
                c.setRequestProperty("", ApiClient.computeSignature(baseUrl))
                c.setDoOutput(true)
                // A JSONObject body is always form-encoded, whatever asForm says. With asForm, any
                // other body is sent as its toString without encoding. Otherwise the body is sent
                // as JSON, with {} for null.
                val out: ByteArray = if (body is JSONObject || asForm) {
                    val encoded: StringBuilder = StringBuilder()
                    if (body is JSONObject) {
                        for (k: String in body.keys()) {
                            if (encoded.length > 0) encoded.append('&')
                            encoded.append(URLEncoder.encode(k, "UTF-8")).append('=')
                            // opt gives null for a key with no value; that key is then sent with
                            // an empty value after k=.
                            val v: Any? = body.opt(k)
                            val valStr: String = if (v == null) "" else v.toString()
                            encoded.append(URLEncoder.encode(valStr, "UTF-8"))
                        }
                    } else {
                        val raw: String = if (body == null) "" else body.toString()
                        encoded.append(raw)
                    }
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    encoded.toString().toByteArray(Charsets.UTF_8)
                } else {
                    c.setRequestProperty("Content-Type", "application/json")
                    val raw: String = if (body == null) "{}" else body.toString()
                    raw.toByteArray(Charsets.UTF_8)
                }
                c.getOutputStream().use { it.write(out) }
            }
            // getResponseCode sends the request and waits for the response. The certificate log
            // and cookie storage read from that response, so they must come after it.
            val code: Int = c.getResponseCode()
            ApiClient.logPinCheck(c, url, null)
            ApiClient.storeCookies(c, url)
            // For status 400 and above the body is on the error stream, where getInputStream would
            // throw. Either stream may be null, which gives empty text.
            val stream: InputStream? = if (code >= 400) c.getErrorStream() else c.getInputStream()
            val text: String = if (stream != null) stream.use { it.readBytes().toString(Charsets.UTF_8) } else ""
            val finalUrl: String? = c.getHeaderField("Location")
            c.disconnect()
            HttpResult(code, text, null, finalUrl)
        } catch (e: Exception) {
            // Failures are logged as well, but logPinCheck ignores causes that are not
            // TLS-related.
            c?.disconnect()
            ApiClient.logPinCheck(null, url, e)
            HttpResult(0, "", "" + e.javaClass.getSimpleName() + ": " + (e.message ?: ""))
        }
    }

    /**
     * Joins the WebView cookies for the url with the EncryptedCookieStore value for its origin
     * into one Cookie header, set only when the merged list is non-empty. Any failure is
     * swallowed, so the request goes out without cookies rather than failing.
     */
    fun attachCookies(c: HttpURLConnection, url: String) {
        try {
            val header: String? = CookieManager.getInstance().getCookie(url)
            val pairs: List<String> = (header ?: "").split(*charArrayOf()).map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("") }
            val cached: String = EncryptedCookieStore.instance.getCookieValue(ApiClient.getOrigin(url))
            val cachedCookies: List<String> = if (cached.isEmpty()) emptyList() else listOf("" + cached)
            val merged: List<String> = pairs + cachedCookies
            if (!merged.isEmpty()) {
                c.setRequestProperty("Cookie", merged.joinToString("; "))
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Only prepares the connection; nothing is sent until output or the response is requested.
     * Redirects are disabled so callers see 3xx responses themselves. Every connection carries the
     * user agent and install id, and the cast fails for non-HTTP schemes.
     */
    fun openConnection(url: String, method: String, timeoutMs: Int): HttpURLConnection {
        val c: HttpURLConnection = URL(url).openConnection() as HttpURLConnection
        c.setRequestMethod(method)
        c.setConnectTimeout(timeoutMs)
        c.setReadTimeout(timeoutMs)
        c.setInstanceFollowRedirects(false)
        c.setRequestProperty("User-Agent", ApiClient.getUserAgent())
        c.setRequestProperty("X-IFN-Install", ApiClient.getInstallId())
        return c
    }

    // Logs the outcome of certificate checks for HTTPS requests.
    fun logPinCheck(c: HttpURLConnection?, url: String, fail: Throwable?) {
        // Does nothing for non-HTTPS urls and swallows its own errors, so logging never affects
        // the request's outcome.
        try {
            if (!url.startsWith("https://")) return
            val host: String = URL(url).host
            if (fail != null) {
                val causes: MutableList<String> = ArrayList()
                var t: Throwable? = fail
                // Walks at most four links of the cause chain, outermost first, each recorded as
                // SimpleName: message.
                while (t != null && causes.size < 4) {
                    causes.add("" + t.javaClass.getSimpleName() + ": " + (t.message ?: ""))
                    t = t.cause
                }
                // Only TLS-related failures are logged: either the top exception is an
                // SSLException, or a cause message mentions pin, trust anchor or cert path checks.
                val isPinFailure: Boolean = (fail is SSLException) || causes.any { s: String ->
                    s.contains("Pin verification") || s.contains("Trust anchor") || s.contains("CertPath")
                }
                if (!isPinFailure) return
                Log.w("IFNPIN", "fail host=" + host + " debug=false cause=" + causes.joinToString(" <- "))
            } else {
                // On success, logs the chain size and the first certificate's subject; connections
                // that are not HTTPS are skipped.
                if (c !is HttpsURLConnection) return
                val chain: Array<out Certificate> = c.getServerCertificates()
                val leaf: X509Certificate? = chain.firstOrNull() as? X509Certificate
                val subject: String = leaf?.getSubjectX500Principal()
                    ?.getName() ?: "?"
                Log.i("IFNPIN", "pass host=" + host + " debug=false chain=" + chain.size + " root=" + subject)
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Hashes the UTF-8 bytes of s with SHA-256 and joins the 32 digest bytes, each formatted on
     * its own, into one string.
     */
    fun sha256Hex(s: String): String {
        val md: MessageDigest = MessageDigest.getInstance("SHA-256")
        val bytes: ByteArray = s.toByteArray(Charsets.UTF_8)
        val sha256: ByteArray = md.digest(bytes)
        return sha256.joinToString("") { b: Byte -> "".format(b) }
    }

    /**
     * Compares part by part as integers and returns the first non-zero comparison, so its sign
     * shows which version is higher. Non-digits are stripped from each part, and a part with no
     * digits, or one too large for Int, counts as 0. The shorter list is padded with 0, so parts
     * [1, 2] and [1, 2, 0] compare equal.
     */
    fun compareVersions(v1: String, v2: String): Int {
        val left: List<Int> = v1.split(*charArrayOf()).map { part ->
            part.filter { it.isDigit() }.toIntOrNull() ?: 0
        }
        val right: List<Int> = v2.split(*charArrayOf()).map { part ->
            part.filter { it.isDigit() }.toIntOrNull() ?: 0
        }
        val max: Int = maxOf(left.size, right.size)
        for (i in 0 until max) {
            val cmp: Int = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
            if (cmp != 0) return cmp
        }
        return 0
    }

    /**
     * Each Set-Cookie header is offered to EncryptedCookieStore first, for the url's origin. Only
     * headers it declines go into the WebView CookieManager. flush then persists the WebView
     * cookies, and any error is swallowed.
     */
    fun storeCookies(c: HttpURLConnection, url: String) {
        try {
            val cookieManager: CookieManager = CookieManager.getInstance()
            val origin: String = ApiClient.getOrigin(url)
            val setCookies: List<String>? = c.getHeaderFields().get("Set-Cookie")
            if (setCookies != null) for (header: String in setCookies) {
                if (!EncryptedCookieStore.instance.handleSetCookieHeader(origin, header)) {
                    cookieManager.setCookie(url, header)
                }
            }
            cookieManager.flush()
        } catch (_: Throwable) {
        }
    }

    /**
     * A leaner POST than request: 10 s timeout, signature taken from the url's own origin, no
     * certificate logging and no cookie storage. Returns true only for a 2xx status; any Exception
     * gives false.
     */
    fun postJson(url: String, body: JSONObject): Boolean {
        val code: Int
        return try {
            val c: HttpURLConnection = ApiClient.openConnection(url, "POST", 10000)
            c.setDoOutput(true)
            c.setRequestProperty("Content-Type", "application/json")
            c.setRequestProperty("", ApiClient.computeSignature(ApiClient.getOrigin(url)))
            ApiClient.attachCookies(c, url)
            try {
                c.getOutputStream().use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                code = c.getResponseCode()
            } finally {
                // Disconnect runs even when writing the body or reading the status throws; the
                // outer catch then turns the exception into false.
                c.disconnect()
            }
            code in 200..299
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns the parsed body only for status 200. Any other status, a network error, or a body
     * that is not a JSON object yields null. Unlike postJson, it records cookies from the
     * response.
     */
    fun getJsonObject(url: String, timeoutMs: Int): JSONObject? {
        return try {
            val c: HttpURLConnection = ApiClient.openConnection(url, "GET", timeoutMs)
            c.setRequestProperty("Accept", "application/json")
            c.setRequestProperty("Cache-Control", "no-cache")
            try {
                val code: Int = c.getResponseCode()
                ApiClient.logPinCheck(c, url, null)
                ApiClient.storeCookies(c, url)
                if (code == 200) JSONObject(c.getInputStream().bufferedReader().readText()) else null
            } finally {
                c.disconnect()
            }
        } catch (e: Exception) {
            ApiClient.logPinCheck(null, url, e)
            null
        }
    }

}
