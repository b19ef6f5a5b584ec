package kr.co.zalderex.areacheck

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * 지적 경계 오버레이용 타일.
 *
 * 브이월드 키를 연속지적 WMS(EPSG:900913)에 실어 z15..z20 타일을 받는다.
 * 메모리 캐시와 파일 캐시에 보관해 오프라인에도 캐시된 타일은 그대로 나온다.
 */
object Cadastral {

    const val MIN_Z = 15
    const val MAX_Z = 20

    private const val KEEP_MS = 30L * 24 * 3_600_000L   // 30일 캐시
    private const val R = 6378137.0                      // WebMercator 반경
    private const val HALF = Math.PI * R                 // 원점–동서 끝까지
    private const val LAYERS = "lp_pa_cbnd_bonbun,lp_pa_cbnd_bubun"

    private var key = ""
    private var domain = ""
    private var cacheDir: File? = null

    /** 브이월드가 키 자체를 거절했다 — 잘못된 키/도메인. 재시도해도 안 된다. */
    @Volatile var failed = false
        private set
    /** 마지막 실패 사유(사용자 노출용). */
    @Volatile var lastError: String? = null

    /**
     * The cache is bounded by bitmap bytes, not entry count. A 256x256 tile at 4 bytes per pixel
     * is 262,144 bytes, so about 128 tiles fit.
     */
    private val mem = object : LruCache<String, Bitmap>(32 * 1024 * 1024) {
        override fun sizeOf(k: String, v: Bitmap) = v.byteCount
    }
    private val pending = ConcurrentHashMap.newKeySet<String>()
    private val failedAt = ConcurrentHashMap<String, Long>()
    private val pool = Executors.newFixedThreadPool(4)

    /** 1회만 초기화. 키/도메인은 strings 리소스에서 읽는다. */
    fun init(ctx: Context) {
        // cacheDir doubles as the done flag, so repeat calls do nothing.
        if (cacheDir != null) return
        val c = ctx.applicationContext
        key = readRes(c, "vworld_key")
        domain = readRes(c, "vworld_domain")
        cacheDir = File(c.cacheDir, "cadastral")
    }

    private fun readRes(c: Context, n: String): String {
        val id = c.resources.getIdentifier(n, "string", c.packageName)
        // An id of 0 means the resource is absent; an empty key then makes hasKey false.
        return if (id == 0) "" else c.getString(id).trim()
    }

    /** 이 빌드에 키가 심어져 있는지(없으면 다운로드/오버레이 자체가 무의미). */
    val hasKey get() = key.isNotEmpty()

    /** 요청해 볼 만한 상태인가 — 키가 있고 브이월드가 키를 거절하지 않았을 때만 true. */
    val usable get() = hasKey && !failed

    /** 메모리 캐시에 이미 있는 타일만 — 즉시 반환(네트워크 안 함). */
    fun peek(z: Int, x: Int, y: Int): Bitmap? = mem[key(z, x, y)]

    /**
     * 비동기 지적도 타일 요청. 메모리에 있으면 즉시, 없으면 받아 [done]으로 알린다(그때 한 번 다시 읽으면 된다).
     * 같은 타일 연속 실패는 30초 동안 안 때린다.
     */
    fun get(z: Int, x: Int, y: Int, done: () -> Unit): Bitmap? {
        val k = key(z, x, y)
        mem[k]?.let { return it }
        if (!usable) return null                         // 키 없음 또는 키 거절 — 더 시도 안 함
        val last = failedAt[k]
        // After any failure, this tile is skipped for 30 s even if other tiles succeed.
        if (last != null && System.currentTimeMillis() - last < 30_000) return null
        // At most one download per tile is in flight; the finally block frees the slot so later
        // calls can try again.
        if (!pending.add(k)) return null
        pool.execute {
            try {
                val raw = load(z, x, y, k)
                if (raw != null) {
                    // A success resets the streak, so the no-internet message needs 3 IO failures
                    // in a row.
                    mem.put(k, raw); failedAt.remove(k); netFails.set(0)
                } else failedAt[k] = System.currentTimeMillis()
            } catch (e: IOException) {
                failedAt[k] = System.currentTimeMillis()
                lastError = if (netFails.incrementAndGet() >= 3) "인터넷이 없어 지적도를 받지 못했습니다" else "지적도 받는 중 …"
            } catch (e: Exception) {
                failedAt[k] = System.currentTimeMillis()
                lastError = "지적도 오류: ${e.message}"
            } finally {
                // Runs on success and failure alike; after a failure, the re-read returns null
                // until the 30 s window passes.
                pending.remove(k); done()
            }
        }
        return null
    }

    private val netFails = AtomicInteger(0)

    private fun key(z: Int, x: Int, y: Int) = "$z/$x/$y"

    /** 웹메르카토르(EPSG:900913) BBOX — minX,minY,maxX,maxY. 타일 y 는 북쪽에서부터 센다. */
    private fun bbox(z: Int, x: Int, y: Int): String {
        // Tile edge in metres: 2*HALF is the full Mercator width (about 40,075,017 m), halved per
        // zoom. At z=15 that is 40,075,017/32768, about 1,223 m; x=0,y=0 is the north-west tile,
        // with w=-HALF and n=HALF.
        val s = 2 * HALF / (1 shl z)
        val w = -HALF + x * s
        val n = HALF - y * s
        return String.format(Locale.US, "%.3f,%.3f,%.3f,%.3f", w, n - s, w + s, n)
    }

    /** 디스크 캐시 → 네트워크 순. */
    private fun load(z: Int, x: Int, y: Int, k: String): Bitmap? {
        val f = cacheDir?.let { File(it, "$k.png") }
        // Files older than KEEP_MS, or files that fail to decode, fall through to the network.
        if (f != null && f.exists() && System.currentTimeMillis() - f.lastModified() < KEEP_MS)
            BitmapFactory.decodeFile(f.path)?.let { return it }

        val b = bbox(z, x, y)
        // KEY 는 URL 쿼리파라미터로 싣고, DOMAIN 은 설정돼 있을 때만 붙인다.
        val url = "${VWorldSat.host}/req/wms?SERVICE=WMS&REQUEST=GetMap&VERSION=1.3.0&LAYERS=$LAYERS&STYLES=$LAYERS&CRS=EPSG:900913&BBOX=$b&WIDTH=256&HEIGHT=256&FORMAT=image/png&TRANSPARENT=true&EXCEPTIONS=text/xml&KEY=$key" + if (domain.isNotEmpty()) "&DOMAIN=$domain" else ""
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 12000
            if (domain.isNotEmpty()) setRequestProperty("Referer", domain)
            setRequestProperty("User-Agent", "SurveyClient/1.0 (Android)")
        }
        try {
            val code = c.responseCode
            // A missing error stream leaves an empty body, which fails the PNG test below.
            val body = (if (code in 200..299) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            val isPng = body.size > 3 && body[0] == 0x89.toByte() && body[1] == 0x50.toByte()  // PNG 시그니처
            if (code in 200..299 && isPng) {
                val bmp = BitmapFactory.decodeByteArray(body, 0, body.size) ?: return null
                lastError = null
                // Only bytes that decoded are written; a failed write still returns the bitmap.
                if (f != null) try { f.parentFile?.mkdirs(); f.writeBytes(body) } catch (_: Exception) {}
                return bmp
            }
            // WMS 오류 응답(XML/HTML)을 사람이 읽을 한 줄로 추린다. 키 거절이면 이후 요청을 끊는다.
            val msg = String(body).replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()
            // A match sets failed, which makes usable false and stops all later fetches. Nothing
            // here clears it, but peek and the disk cache still serve tiles.
            val keyish = code == 401 || code == 403 || Regex("INCORRECT_KEY|INVALID_KEY|UNAVAILABLE_KEY|EXPIRED|UNREGISTERED|domain|도메인|인증", RegexOption.IGNORE_CASE).containsMatchIn(msg)
            if (keyish) { failed = true; lastError = "브이월드 키로 지적도를 받을 수 없습니다 ($code ${msg.take(80)})" }
            else lastError = "지적도 응답 $code ${msg.take(80)}"
            return null
        } finally { c.disconnect() }
    }
}
