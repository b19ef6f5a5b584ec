package kr.co.zalderex.areacheck

import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot

/**
 * 좌표 기하연산.
 *  - 국지 평면(정거원통, 위도 기준) 미터 눈금.
 *  - 면적 = shoelace.
 */
object Geo {
    const val EARTH_R = 6_371_008.8                  // 평균 반경 (m)
    const val M2_PER_PYEONG = 1.0 / 0.3025           // 1평 = 3.3057851 ㎡
    const val JUMP_LIMIT_M = 10_000.0

    /** 국지 평면 눈금. 한 뷰의 모든 개체가 같은 눈금을 써야 위치/면적이 일치한다. */
    class Plane(val lat0: Double, val lon0: Double) {
        /**
         * A degree of longitude shrinks with cos(lat0). ky is about 111,195 m per degree; at
         * lat0=37.5, kx is about 88,220 m.
         */
        private val kx = cos(Math.toRadians(lat0)) * EARTH_R * Math.PI / 180.0
        private val ky = EARTH_R * Math.PI / 180.0
        fun x(p: GeoPt) = (p.lon - lon0) * kx
        fun y(p: GeoPt) = (p.lat - lat0) * ky
        fun lat(y: Double) = lat0 + y / ky
        fun lon(x: Double) = lon0 + x / kx
        fun xOf(lon: Double) = (lon - lon0) * kx
        fun yOf(lat: Double) = (lat - lat0) * ky
    }

    /** 점들의 위/경도 평균을 원점으로 하는 평면. */
    fun centroidPlane(pts: List<GeoPt>): Plane {
        // An empty list avoids division by zero and yields a plane at 0,0.
        val n = pts.size.coerceAtLeast(1)
        return Plane(pts.sumOf { it.lat } / n, pts.sumOf { it.lon } / n)
    }

    /** 둘레(m)·면적(㎡). closed=true 면 닫힌 다각형. 2점 미만이면 0. */
    fun metrics(pts: List<GeoPt>, closed: Boolean): Pair<Double, Double> {
        val n = pts.size
        if (n < 2) return 0.0 to 0.0
        val pl = centroidPlane(pts)
        val xs = DoubleArray(n) { pl.x(pts[it]) }
        val ys = DoubleArray(n) { pl.y(pts[it]) }
        var len = 0.0
        for (i in 1 until n) len += hypot(xs[i] - xs[i - 1], ys[i] - ys[i - 1])
        if (closed) len += hypot(xs[0] - xs[n - 1], ys[0] - ys[n - 1])
        var area = 0.0
        if (closed && n >= 3) {
            var s = 0.0
            for (i in 0 until n) {
                val j = (i + 1) % n
                s += xs[i] * ys[j] - xs[j] * ys[i]
            }
            // abs makes the area independent of vertex order; open or 2-point shapes keep area 0
            // but still get a length.
            area = abs(s) / 2.0
        }
        return len to area
    }

    /**
     * 위/경도 중앙값 기준으로 limitM(기본 10km) 넘게 먼 점을 점프로 분리한다. 점이 3개 미만이면 전부 정상.
     * 반환: (정상 점들, 점프로 판정된 원본 인덱스들).
     */
    fun splitJumps(pts: List<GeoPt>, limitM: Double = JUMP_LIMIT_M): Pair<List<GeoPt>, List<Int>> {
        if (pts.size < 3) return pts to emptyList()
        // Per-axis medians keep a few far outliers from dragging the origin, as a mean would.
        val pl = Plane(pts.map { it.lat }.median(), pts.map { it.lon }.median())
        val good = ArrayList<GeoPt>(pts.size)
        val bad = ArrayList<Int>()
        pts.forEachIndexed { i, p ->
            if (hypot(pl.x(p), pl.y(p)) > limitM) bad.add(i) else good.add(p)
        }
        return good to bad
    }

    private fun List<Double>.median(): Double {
        val s = sorted(); val n = s.size
        return if (n % 2 == 1) s[n / 2] else (s[n / 2 - 1] + s[n / 2]) / 2.0
    }

    /**
     * m2 is divided by about 3.3058, so 100 m² shows as 30.25평.
     */
    fun fmtArea(m2: Double): String = "%,.1f m²  (%,.1f평)".format(Locale.KOREA, m2, m2 / M2_PER_PYEONG)
    /**
     * Switches to km from 1000 m upward.
     */
    fun fmtLen(m: Double): String = if (m >= 1000) "%,.3f km".format(Locale.KOREA, m / 1000.0) else "%,.2f m".format(Locale.KOREA, m)
}
