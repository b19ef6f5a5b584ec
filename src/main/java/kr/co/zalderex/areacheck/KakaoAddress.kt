/*
 * Turns a WGS84 coordinate into a lot-number address and a road address through Kakao's
 * coord2address REST endpoint, caching answers in the "addr" preferences. lookup() checks the
 * cache first, then needs the REST key from key(), sends one authorized GET and reads the first
 * document. Failures surface as IllegalStateException with a readable message, or as IO or JSON
 * exceptions.
 */
package kr.co.zalderex.areacheck

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/** 카카오 좌표→주소 변환. 좌표(소수 6자리) 단위로 결과를 캐시. */
object KakaoAddress {
    /**
     * Either address may be null when Kakao gives none.
     */
    class Result(val jibun: String?, val road: String?)

    /** 카카오 API 주소. */
    var host = "https://dapi.kakao.com"

    fun key(ctx: Context): String {
        val id = ctx.resources.getIdentifier("kakao_rest_key", "string", ctx.packageName)
        // Returns an empty string when the kakao_rest_key resource is missing.
        return if (id == 0) "" else ctx.getString(id).trim()
    }

    @Throws(IOException::class, JSONException::class)
    fun lookup(ctx: Context, lat: Double, lon: Double): Result {
        val p = ctx.getSharedPreferences("addr", Context.MODE_PRIVATE)
        // Locale.US keeps the decimal point a dot. For example, 37.5 and 127.0 give
        // "37.500000,127.000000", so points that round alike share one entry.
        val k = "%.6f,%.6f".format(Locale.US, lat, lon)
        p.getString(k, null)?.let { s ->
            val a = s.split('\n')
            // Cached form is jibun, a newline, then road; an empty part reads back as null.
            return Result(a.getOrNull(0)?.takeIf { it.isNotEmpty() }, a.getOrNull(1)?.takeIf { it.isNotEmpty() })
        }
        val rk = key(ctx)
        if (rk.isEmpty()) throw IllegalStateException("카카오 키가 없습니다")
        // Kakao takes longitude as x and latitude as y.
        val url = "$host/v2/local/geo/coord2address.json?x=%.7f&y=%.7f&input_coord=WGS84".format(Locale.US, lon, lat)
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000
            setRequestProperty("Authorization", "KakaoAK $rk")
        }
        try {
            val code = c.responseCode
            // A missing stream yields an empty body, so the message parse below falls back to no
            // detail.
            val body = (if (code in 200..299) c.inputStream else c.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            if (code !in 200..299) {
                val msg = runCatching { JSONObject(body).optString("message") }.getOrElse { "" }
                throw IllegalStateException(when (code) {
                    401 -> "카카오 키가 맞지 않습니다"
                    403 -> "카카오 앱에서 지도·로컬 사용이 꺼져 있습니다"
                    429 -> "카카오 무료 사용량을 다 썼습니다"
                    else -> "카카오 응답 $code"
                } + if (msg.isNotEmpty()) " ($msg)" else "")
            }
            val arr = JSONObject(body).optJSONArray("documents")
            val doc = if (arr != null && arr.length() > 0) arr.getJSONObject(0) else null
            val jibun = doc?.optJSONObject("address")?.optString("address_name")?.takeIf { it.isNotEmpty() }
            val road = doc?.optJSONObject("road_address")?.optString("address_name")?.takeIf { it.isNotEmpty() }
            // Only lookups that found an address are cached, so empty results are requested again.
            if (jibun != null || road != null) p.edit().putString(k, "${jibun ?: ""}\n${road ?: ""}").apply()
            return Result(jibun, road)
        } finally { c.disconnect() }
    }
}
