/*
 * Checks MeasureDb.read and the Measure values it builds from fixtures. It covers ordering newest
 * first, dropped points, jumps and orphans, a file without the measure tables, device area units
 * and the computed fallback, and dates taken from fnames.
 */
package kr.co.zalderex.areacheck

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeasureDbTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun measuresNewestFirstThenOrphansWithUnusablePointsDropped() {
        val r = MeasureDb.read(sampleDb(tmp.newFile()))
        // DIST has no fmoddate yet sorts first, because its date comes from its fname.
        assertEquals(listOf(DIST, AREA), r.measures.map { it.fname })
        val (dist, area) = r.measures
        assertEquals("2026-06-02 08:00:00", dist.date)
        // Eight points are stored for the area; the two unusable ones are dropped, leaving five.
        assertEquals(5, area.pts.size)
        // skipped counts the dropped points, and the jump is the fifth point kept, at index 4.
        assertEquals(2, area.skipped)
        assertEquals(listOf(4), area.calc.jumps)
        // An orphan has points but no t_measures row; its day comes from its fname.
        val orphan = r.orphans.single()
        assertEquals(listOf(ORPHAN, "목록에 없음", "2026-05-30"), listOf(orphan.fname, orphan.kind, orphan.day))
        assertTrue(orphan.isOrphan)
    }

    @Test fun aFileWithoutTheMeasureTablesSaysSo() {
        val f = tmp.newFile()
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(f, null).use { it.execSQL("create table t_other (id integer)") }
        val e = runCatching { MeasureDb.read(f) }.exceptionOrNull()!!
        // The message lists every table found, android_metadata included.
        assertEquals("측정 기록 파일이 아닙니다 (표: android_metadata, t_other)", e.message)
    }

    @Test fun deviceAreaUnitsAndComputedFallback() {
        fun m(unit: String, cell0: Double) = Measure(1, "x", "d", unit, doubleArrayOf(cell0, 0.0, 0.0, 0.0, 0.0),
            Measure.FTYPE_AREA, FIELD.map { GeoPt(it.first, it.second, null) })
        // One are is 100 m², so 2 gives 200; the leading space in the unit is accepted.
        assertEquals(200.0, m(" A", 2.0).deviceAreaM2!!, 1e-9)
        assertEquals(30_000.0, m("ha", 3.0).deviceAreaM2!!, 1e-9)
        // One 평 is about 3.30578 m², so 100 of them give about 330.578.
        assertEquals(330.578, m("평", 100.0).deviceAreaM2!!, 1e-3)
        val unknown = m("acre", 5.0)
        // An unknown unit gives no device area, and the summary falls back to the computed area of
        // about 1196 m² for the 40 m × 30 m field.
        assertNull(unknown.deviceAreaM2)
        assertEquals(1196.4, unknown.calc.areaM2, 0.5)
        assertEquals(Geo.fmtArea(unknown.calc.areaM2), unknown.summary())
        // A 14-digit prefix becomes a date and time; any other fname is returned as it is.
        assertEquals("2026-06-01 11:22:33", Measure.fnameDate("20260601112233_a"))
        assertEquals("field7", Measure.fnameDate("field7"))
    }
}
