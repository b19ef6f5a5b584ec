package kr.co.zalderex.areacheck

/**
 * 목록에 보이는 측정 1건.
 *
 * [id] 가 null 이면 목록엔 없지만 좌표는 있는 고아 측정이다.
 */
data class Measure(
    /** t_measures 행 id. 고아 측정은 null. */
    val id: Long?,
    /** 파일명. t_measurespoint 와 t_measures 를 잇는 고아 측정의 키이기도 하다. */
    val fname: String,
    /** fmoddate, 없으면 파일명 yyyyMMddHHmmss. */
    val date: String,
    val unit: String,
    val cells: DoubleArray,
    /** [FTYPE_AREA]/[FTYPE_DIST], 고아 측정은 null. */
    val ftype: Int?,
    val pts: List<GeoPt>,
    /** 좌표가 없거나 쓸 수 없어 버린 점 수. */
    val skipped: Int = 0,
) {
    val isArea get() = ftype == FTYPE_AREA
    val isOrphan get() = id == null
    /** 목록 날짜용. "2026-06-01 11:22:33"에서 날짜부만. */
    val day get() = date.substringBefore(' ')
    /** 시분초부만 "11:22:33". */
    val time get() = date.substringAfter(' ', "")
    /** 측정 종류 표기. */
    val kind: String get() = when (ftype) {
        FTYPE_AREA -> "면적"
        FTYPE_DIST -> "거리"
        null -> "목록에 없음"
        else -> "종류 $ftype"
    }

    /**
     * cell0 을 areaunit 에 따라 m² 로 환산한 장치 측정 면적.
     * 0 이하이거나 모르는 단위면 null — 모르는 단위에서 추측하지 않는다.
     */
    val deviceAreaM2: Double? get() {
        // A missing or non-positive cell0 means there is no device area, so the caller falls back
        // to the computed area.
        val v = cells.getOrNull(0)?.takeUnless { it <= 0.0 } ?: return null
        // The unit is trimmed and lowercased first, so " HA" matches "ha" and a blank unit counts
        // as m². For example, 2 in "a" gives 200 m².
        return when (unit.trim().lowercase()) {
            "", "m2", "m²", "㎡" -> v
            "a" -> v * 100.0
            "ha" -> v * 10_000.0
            "km2", "km²" -> v * 1_000_000.0
            "평" -> v * Geo.M2_PER_PYEONG
            else -> null
        }
    }
    /** 점에서 지연 계산한 튄 점 분리와 길이·면적. */
    val calc: Calc by lazy {
        // Jumps are split off before measuring, so stray points never add to length or area. This
        // runs once per instance.
        val (clean, cutAfter) = Geo.splitJumps(pts)
        val (lengthM, areaM2) = Geo.metrics(clean, isArea)
        Calc(clean, cutAfter, lengthM, areaM2)
    }

    /** 화면용 한 줄. 면적 모드는 [deviceAreaM2], 없으면 계산 면적으로, 거리 모드는 점 합산으로. */
    fun summary(): String = if (isArea) {
        // When the device area exists, calc is never evaluated, so the point geometry is not
        // computed.
        Geo.fmtArea(deviceAreaM2 ?: calc.areaM2)
    } else {
        Geo.fmtLen(calc.lengthM)
    }

    /** fname 과 id 로만 같은지 본다. */
    override fun equals(other: Any?): Boolean =
        other is Measure && other.fname == fname && other.id == id

    /**
     * This matches equals: only fname and id count, so re-reading the same row gives an equal,
     * same-hash value.
     */
    override fun hashCode(): Int = fname.hashCode() * 31 + (id?.hashCode() ?: 0)

    class Calc(val pts: List<GeoPt>, val jumps: List<Int>, val lengthM: Double, val areaM2: Double)

    companion object {
        /** 종류 코드. */
        const val FTYPE_AREA = 1
        const val FTYPE_DIST = 2

        /** 파일명 yyyyMMddHHmmss...에서 날짜를. 형식이 다르면 원문을 그대로 돌려준다. */
        fun fnameDate(fname: String): String {
            // The pattern needs 14 leading digits, and anything after them is ignored.
            val m = Regex("""(\d{4})(\d\d)(\d\d)(\d\d)(\d\d)(\d\d).*""").matchEntire(fname)
                ?: return fname
            val (y, mo, d, h, mi, s) = m.destructured
            return "$y-$mo-$d $h:$mi:$s"
        }
        /** 좌표의 최소 요건. 범위 밖과 (0,0)은 "이 점은 버렸다"와 같다. */
        fun usable(lat: Double, lon: Double): Boolean =
            lat in -90.0..90.0 && lon in -180.0..180.0 && !(lat == 0.0 && lon == 0.0)
    }
}
