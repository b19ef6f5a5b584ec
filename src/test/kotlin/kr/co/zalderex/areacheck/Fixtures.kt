package kr.co.zalderex.areacheck

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.ApiServer

val app get() = RuntimeEnvironment.getApplication()

/** A measure.db with the device's two tables; [fill] adds the rows. */
fun measureDb(file: File, fill: SQLiteDatabase.() -> Unit = {}): File {
    file.delete()
    file.parentFile?.mkdirs()
    SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
        db.execSQL("create table t_measures (id integer primary key, fname text, fmoddate text, areaunit text, " +
            "cell0 real, cell1 real, cell2 real, cell3 real, cell4 real, ftype integer)")
        db.execSQL("create table t_measurespoint (id integer primary key, fname text, lat real, lon real, alt real)")
        db.fill()
    }
    return file
}

fun SQLiteDatabase.measure(fname: String, date: String?, ftype: Int, cell0: Double? = null, unit: String = "m2") =
    execSQL("insert into t_measures (fname, fmoddate, areaunit, cell0, ftype) values (?, ?, ?, ?, ?)",
        arrayOf<Any?>(fname, date, unit, cell0, ftype))

fun SQLiteDatabase.points(fname: String, vararg p: Pair<Double?, Double?>) = p.forEach {
    execSQL("insert into t_measurespoint (fname, lat, lon, alt) values (?, ?, ?, ?)", arrayOf<Any?>(fname, it.first, it.second, 31.5))
}

/** A 40 m × 30 m field near Hwaseong. */
val FIELD = arrayOf(37.2131 to 126.9514, 37.2131 to 126.95185, 37.21337 to 126.95185, 37.21337 to 126.9514)
const val AREA = "20260601112233"
const val DIST = "20260602080000"
const val ORPHAN = "20260530070000"

/**
 * An area measure (device area 1210 m², the field, one jump point, two unusable points), a
 * distance measure with no fmoddate (three points 0.001° apart going north) and an orphan.
 */
fun sampleDb(file: File) = measureDb(file) {
    measure(AREA, "2026-06-01 11:22:33", Measure.FTYPE_AREA, 1210.0)
    measure(DIST, null, Measure.FTYPE_DIST)
    points(AREA, *FIELD, 35.0 to 129.0, null to 126.95, 0.0 to 0.0)
    points(DIST, 37.5662 to 126.9785, 37.5672 to 126.9785, 37.5682 to 126.9785)
    points(ORPHAN, 37.21 to 126.95, 37.211 to 126.95)
}

/** The files of a 660 in [dir]: serial 660A0123, version 4.2.1 and, when given, its measure.db. */
fun device660(dir: File, db: File?): File {
    val bin = File(dir, "oem/usr/bin").apply { mkdirs() }
    File(bin, "app.conf").writeText("model=660\ndevsn = 660A0123\r\n")
    File(bin, "RTK660v4").writeText("")
    File(bin, "rtk_ntrip").writeBytes(byteArrayOf(0x7f, 0x45, 0x4c, 0x46, 0) + "MYGPS_VER=4.2.1".toByteArray() + byteArrayOf(0, 1))
    File(dir, "userdata/datafile/db").mkdirs()
    db?.copyTo(File(dir, "userdata/datafile/db/measure.db"))
    return dir
}

/** The Kakao/VWorld stand-in, with the app's own keys unless told, and the app pointed at it. */
fun apiServer(kakaoKey: String = app.getString(R.string.kakao_rest_key), vworldKey: String = app.getString(R.string.vworld_key)) =
    ApiServer(kakaoKey, vworldKey).also { KakaoAddress.host = it.url; VWorldSat.host = it.url }

/** Opens [fname] of [db] as the list's tap does, and waits until its rows show. */
fun openDetail(db: File, fname: String, orphan: Boolean = false): Activity {
    val i = Intent(app, DetailActivity::class.java).putExtra(DetailActivity.EXTRA_DB, db.path)
        .putExtra(DetailActivity.EXTRA_FNAME, fname).putExtra(DetailActivity.EXTRA_ORPHAN, orphan)
        .putExtra(DetailActivity.EXTRA_DEVICE, "660A0123")
    val a = Robolectric.buildActivity(DetailActivity::class.java, i).setup().get()
    waitFor("detail rows") { "비고" in texts(a.window.decorView) }
    return a
}

fun Activity.shows(s: String) = texts(window.decorView).any { s in it }

fun Activity.waitShows(s: String) = waitFor(s) { shows(s) }

fun View.all(): Sequence<View> = sequenceOf(this) +
    ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).all() } } ?: emptySequence())

inline fun <reified T : View> View.find(crossinline test: (T) -> Boolean = { true }): T? =
    all().filterIsInstance<T>().firstOrNull { test(it) }

/** Taps the row whose text contains [s]. */
fun Activity.tapRow(s: String) {
    val tv = window.decorView.find<android.widget.TextView> { s in it.text.toString() } ?: error("no row $s")
    (generateSequence(tv as View) { it.parent as? View }.first { it.hasOnClickListeners() }).performClick()
    idle()
}

/** The latest dialog: types [text] when given, then presses [button]. */
fun dialog(button: Int, text: String? = null) {
    val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    text?.let { d.window!!.decorView.find<EditText>()!!.setText(it) }
    d.getButton(button).performClick()
    idle()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()
