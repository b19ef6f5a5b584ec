package kr.co.zalderex.areacheck

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sinh
import kotlin.math.tan

/**
 * VWorld 위성 타일(WMTS Satellite, JPEG) 소스 + 메모리/디스크 캐시.
 *
 *  - 패스: https://api.vworld.kr/req/wmts/1.0.0/KEY/Satellite/z/y/x.jpeg
 *  - 도메인 제한: Referer 헤더로 전달(앱은 문자열 리소스 vworld_domain 사용)
 *
 * 오프라인 정책: 한 번 가져온 타일은 디스크에 저장(30일) → 같은 구간은 네트워크 없이 표시.
 * 실패(연속 네트워크 실패/키 제한)는 앱 전체에서 한 번 기록하고 이후 시도를 멈춘다 → 구글 위성으로 폴백.
 */
object VWorldSat {

    const val MAX_Z = 19
    private const val R = 6378137.0
    private var key = ""
    /** 브이월드 API 주소(지적도도 쓴다). */
    var host = "https://api.vworld.kr"
    private var domain = ""

    private val mem = object : LruCache<String, Bitmap>(40 * 1024 * 1024) {
        override fun sizeOf(k: String, v: Bitmap) = v.byteCount
    }
    private val pending = ConcurrentHashMap.newKeySet<String>()
    private val failedAt = ConcurrentHashMap<String, Long>()   // z/x/y → 실패 시각(백오프)
    private val pool = Executors.newFixedThreadPool(4)
    private var cacheDir: File? = null

    /** 앱 전체에서 VWorld 를 더는 시도하지 않는 상태(키 거부/차단). 구글 위성으로 폴백한다. */
    @Volatile var failed = false
        private set
    @Volatile var lastError: String? = null

    /** VWorld 를 포기했을 때 메인 스레드에서 호출되는 콜백. */
    @Volatile var onFail: (() -> Unit)? = null

    fun init(ctx: Context) {
        // Only the first call takes effect.
        if (cacheDir != null) return
        val app = ctx.applicationContext
        key = resString(app, "vworld_key")
        domain = resString(app, "vworld_domain")
        cacheDir = File(app.cacheDir, "vworld")
    }

    private fun resString(ctx: Context, name: String): String {
        val id = ctx.resources.getIdentifier(name, "string", ctx.packageName)
        // A missing resource yields an empty string, and an empty key makes usable false.
        return if (id == 0) "" else ctx.getString(id).trim()
    }

    val usable get() = key.isNotEmpty() && !failed

    // ── 슬리피맵 좌표 수학 ────────────────────────────────
    fun tileX(lon: Double, z: Int) = (lon + 180.0) / 360.0 * (1 shl z)
    fun tileY(lat: Double, z: Int): Double {
        val c = 85.0
        // Clamping to ±85° keeps tan and 1/cos finite near the poles; at lat 0 and z 0 the result
        // is 0.5.
        val r = Math.toRadians(lat.coerceIn(-c, c))
        val n = 1.0 / cos(r)
        return (1.0 - ln(tan(r) + n) / Math.PI) / 2.0 * (1 shl z)
    }
    fun lonOf(x: Double, z: Int) = x / (1 shl z) * 360.0 - 180.0
    fun latOf(y: Double, z: Int): Double =
        Math.toDegrees(atan(sinh(Math.PI * (1.0 - 2.0 * y / (1 shl z)))))
    /** 위도+줌에서의 1px 거리(미터). */
    fun metersPerPixel(lat: Double, z: Int) =
        cos(Math.toRadians(lat)) * (2 * Math.PI * R) / 256.0 / (1 shl z)

    /**
     * 메모리 캐시만 본다(디스크 I/O 없음) — 동기 조회.
     */
    fun peek(z: Int, x: Int, y: Int): Bitmap? = mem.get("$z/$x/$y")

    /**
     * 타일 비트맵을 돌려준다(메모리 → 디스크 → 네트워크 순). 즉시 못 주면 null + [done] 콜백.
     */
    fun get(z: Int, x: Int, y: Int, done: () -> Unit): Bitmap? {
        val id = "$z/$x/$y"
        mem.get(id)?.let { return it }
        if (!usable) return null
        val lastFail = failedAt[id]
        if (lastFail != null && System.currentTimeMillis() - lastFail < 30_000) return null  // 실패 쿨다운 30초
        // add() returns false while the same tile is already being fetched, so repeated redraws
        // start at most one download per id at a time.
        if (!pending.add(id)) return null
        pool.execute {
            try {
                val bmp = load(z, x, y, id)
                // A success resets netFails, so only consecutive network failures count toward
                // giving up.
                if (bmp != null) { mem.put(id, bmp); failedAt.remove(id); netFails.set(0) }
                else failedAt[id] = System.currentTimeMillis()
            } catch (e: IOException) {
                failedAt[id] = System.currentTimeMillis()
                val why = "브이월드에 닿지 않습니다 (${e.javaClass.simpleName})"
                lastError = why
                // 연속 네트워크 실패 6회에만 포기 — 일시적 갭 한두 번으론 영구 전환하지 않는다.
                if (netFails.incrementAndGet() >= 6) giveUp(why)
            } catch (e: Exception) {
                failedAt[id] = System.currentTimeMillis()
                lastError = "브이월드 오류: ${e.message}"
            } finally {
                pending.remove(id)
                // done runs on a pool thread after every attempt, including failures.
                done()
            }
        }
        return null
    }

    private val netFails = AtomicInteger(0)

    private val main = Handler(Looper.getMainLooper())
    private fun giveUp(why: String) {
        if (failed) return
        // failed is set before posting, so later calls return early and usable turns false for
        // every caller.
        failed = true
        lastError = why
        main.post { onFail?.invoke() }     // 메인 스레드에서 콜백 호출
    }

    private val KEEP_MS = 30L * 24 * 3600 * 1000

    private fun load(z: Int, x: Int, y: Int, id: String): Bitmap? {
        val f = cacheDir?.let { File(it, "$id.jpg") }
        // Files older than 30 days, or files that fail to decode, fall through to the network.
        if (f != null && f.exists() && System.currentTimeMillis() - f.lastModified() < KEEP_MS) {
            BitmapFactory.decodeFile(f.path)?.let { return it }
        }
        // The WMTS path takes row before column, so y comes before x; swapping them fetches a
        // different tile.
        val url = URL("$host/req/wmts/1.0.0/$key/Satellite/$z/$y/$x.jpeg")   // WMTS: {z}/{tileRow}/{tileCol}
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 12000
            if (domain.isNotEmpty()) setRequestProperty("Referer", domain)   // 키의 도메인 제한
            setRequestProperty("User-Agent", "SampleCo-660AreaCheck/1.0 (Android)")
        }
        try {
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val data = stream?.use { it.readBytes() } ?: ByteArray(0)
            // A body counts as an image only if it starts with the JPEG or PNG signature bytes, so
            // error pages sent with a 2xx code are treated as failures.
            val isImage = (data.size > 3 && data[0] == 0xFF.toByte() && data[1] == 0xD8.toByte()) ||
                          (data.size > 3 && data[0] == 0x89.toByte() && data[1] == 0x50.toByte())  // jpeg/png 매직
            if (code in 200..299 && isImage) {
                val bmp = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return null
                lastError = null
                // A failed disk write is ignored and the tile is still returned.
                f?.let { try { it.parentFile?.mkdirs(); it.writeBytes(data) } catch (_: Exception) {} }
                return bmp
            }
            // 이미지가 아니면 본문(XML/텍스트)에서 태그를 걷어내 원인을 본다 — 키/도메인 문제면 구글 위성으로 전환한다.
            val body = data.toString(Charsets.UTF_8).replace(Regex("<[^>]+>"), " ")
                .replace(Regex("\\s+"), " ").trim()
            val keyProblem = code == 401 || code == 403 ||
                Regex("INCORRECT_KEY|INVALID_KEY|UNAVAILABLE_KEY|EXPIRED|UNREGISTERED|domain|도메인|인증",
                      RegexOption.IGNORE_CASE).containsMatchIn(body)
            if (keyProblem) giveUp("브이월드 키를 쓸 수 없어 구글 위성으로 바꿉니다 ($code ${body.take(80)})")
            else lastError = "브이월드 응답 $code ${body.take(80)}"
        } finally {
            conn.disconnect()
        }
        return null
    }
}
