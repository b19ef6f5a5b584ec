/*
 * Opens a measurement SQLite file read-only and turns its rows into Measure objects. It checks
 * that both tables exist, then groups usable points by fname in point-id order and counts dropped
 * points per fname. Each list row removes its fname's points and skip count from those maps, so
 * whatever is left over becomes orphan measures with a null id. Both lists are sorted newest first
 * by their date string.
 */
package kr.co.zalderex.areacheck

import android.database.sqlite.SQLiteDatabase
import java.io.File

/** 측정 목록을 장치 DB에서 읽는다. */
object MeasureDb {

    /** 목록에 있는 측정과, 목록에 없고 좌표만 있는 고아 측정. */
    class Result(val measures: List<Measure>, val orphans: List<Measure>)

    /**
     * 측정 기록 파일을 읽기 전용으로 연다. 빈 칸은 열마다 기본값으로 채운다.
     */
    fun read(file: File): Result {
        val db = SQLiteDatabase.openDatabase(
            file.path, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS,
        )
        try {
            // 없는 테이블을 SELECT 하면 예외가 나므로 스키마를 먼저 확인한다.
            val tables = db.rawQuery("select name from sqlite_master where type='table'", null)
                .use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }
            // A missing table fails here with the actual table names in the message, rather than
            // failing later inside a SELECT.
            if ("t_measures" !in tables || "t_measurespoint" !in tables) {
                error("측정 기록 파일이 아닙니다 (표: ${tables.sorted().joinToString()})")
            }

            // Keyed by fname; each list keeps point-id order because the query below is ordered by
            // id.
            val pts = LinkedHashMap<String, MutableList<GeoPt>>()
            val skipped = HashMap<String, Int>()
            db.rawQuery("select fname, lat, lon, alt from t_measurespoint order by id", null).use { c ->
                while (c.moveToNext()) {
                    val fname = c.getString(0) ?: continue
                    // Points with a null coordinate, or that are out of range or exactly (0,0),
                    // are counted per fname instead of kept.
                    if (c.isNull(1) || c.isNull(2)) { skipped.merge(fname, 1, Int::plus); continue }
                    val lat = c.getDouble(1); val lon = c.getDouble(2)
                    if (!Measure.usable(lat, lon)) { skipped.merge(fname, 1, Int::plus); continue }
                    pts.getOrPut(fname) { ArrayList() } += GeoPt(lat, lon, if (c.isNull(3)) null else c.getDouble(3))
                }
            }

            val measures = ArrayList<Measure>()
            db.rawQuery(
                "select id, fname, fmoddate, areaunit, cell0, cell1, cell2, cell3, cell4, ftype " +
                    "from t_measures order by id", null,
            ).use { c ->
                while (c.moveToNext()) {
                    val fname = c.getString(1) ?: ""
                    // The remove calls hand an fname's points to the first list row with that
                    // fname only, so a second row with the same fname gets no points and zero
                    // skips.
                    measures += Measure(
                        id = c.getLong(0),
                        fname = fname,
                        date = c.getString(2)?.takeIf { it.isNotBlank() } ?: Measure.fnameDate(fname),
                        unit = c.getString(3) ?: "",
                        cells = DoubleArray(5) { i -> if (c.isNull(4 + i)) 0.0 else c.getDouble(4 + i) },
                        ftype = if (c.isNull(9)) null else c.getInt(9),
                        pts = pts.remove(fname).orEmpty(),
                        skipped = skipped.remove(fname) ?: 0,
                    )
                }
            }
            // 목록에 없는 fname 의 점은 고아 측정으로 남긴다.
            return Result(
                measures.sortedWith(compareByDescending<Measure> { it.date }.thenByDescending { it.id ?: 0 }),
                pts.map { (fname, p) ->
                    Measure(null, fname, Measure.fnameDate(fname), "", DoubleArray(5), null, p, skipped[fname] ?: 0)
                }.sortedByDescending { it.date },
            )
        } finally {
            // Runs even when the table check throws.
            db.close()
        }
    }

    /** fname 으로 목록에서 다시 찾는다. */
    fun find(file: File, fname: String, orphan: Boolean): Measure? {
        // Each call re-reads and re-sorts the whole file, and the first match in newest-first
        // order wins.
        val r = read(file)
        return (if (orphan) r.orphans else r.measures).firstOrNull { it.fname == fname }
    }
}
