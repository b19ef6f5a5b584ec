/*
 * Robolectric tests of the detail screen for sampleDb's area and distance records. Native graphics
 * mode makes TrackView draw real pixels that can be sampled. Before each test an ApiServer stub is
 * started and the app is pointed at it; after the test it is closed. Each test opens a record
 * through openDetail and drives it as a user would: tapRow taps rows, dialog fills and presses
 * dialogs, and shows checks for visible text.
 */
package kr.co.zalderex.areacheck

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.ApiServer
import stubs.MediaProvider

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DetailActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var api: ApiServer
    private lateinit var db: File

    /**
     * Each test gets a fresh database file, so memos or edits written by one test cannot leak into
     * the next.
     */
    @Before fun up() { api = apiServer(); db = sampleDb(tmp.newFile()) }
    @After fun down() = api.close()

    /**
     * Draws the view into a fresh bitmap and reads the pixel dx to the right of the centre, on the
     * middle row.
     */
    private fun pixel(t: TrackView, dx: Int): Int {
        val bmp = Bitmap.createBitmap(t.width, t.height, Bitmap.Config.ARGB_8888)
        t.draw(Canvas(bmp))
        return bmp.getPixel(t.width / 2 + dx, t.height / 2)
    }

    @Test fun figuresAndTrackOfAnAreaAndADistanceRecord() {
        val area = openDetail(db, AREA)
        assertEquals("면적  2026-06-01", area.title)
        // The last string expects the single jump point of the area record to be reported as left
        // out of both the drawing and the calculation.
        for (s in listOf("2026-06-01   11:22:33", "면적   (660A0123)", Geo.fmtArea(1210.0), "37.213100, 126.951400", "1개 - 그림과 계산에서 뺐습니다"))
            assertTrue(s, area.shows(s))
        val field = area.window.decorView.find<TrackView>()!!
        assertNotEquals(Color.WHITE, pixel(field, 20))   // closed and filled

        // Double tap fits the whole track again after a pan and zoom.
        val fitted = field.camera()!!
        // Pans slightly and zooms to three times the fitted third value, so the double tap below
        // has something to undo.
        field.setCamera(fitted.first + 0.001, fitted.second, fitted.third * 3)
        val t0 = SystemClock.uptimeMillis()
        // Two down/up pairs 60 ms apart at one spot make a double tap.
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).withIndex())
            field.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * 60L, action, 100f, 100f, 0))
        val back = field.camera()!!
        // Only the first and third camera values are compared after the double tap.
        assertEquals(fitted.first, back.first, 1e-9)
        assertEquals(fitted.third, back.third, 1e-9)

        val dist = openDetail(db, DIST)
        assertTrue(dist.shows(Geo.fmtLen(222.39)))
        assertFalse(dist.shows("튄 점"))
        assertEquals(Color.WHITE, pixel(dist.window.decorView.find<TrackView>()!!, 20))   // open, not filled
    }

    @Test fun memoIsCappedSavedKeptAndCleared() {
        val a = openDetail(db, AREA)
        a.tapRow("(눌러서 입력)")
        // Types 120 characters; only 100 are expected back, which shows the memo is capped at 100.
        dialog(AlertDialog.BUTTON_POSITIVE, "가".repeat(120))
        val memo = "가".repeat(100)
        assertTrue(a.shows("$memo  ✎"))

        // Reopening proves the memo was stored, not just kept in the open screen.
        val again = openDetail(db, AREA)
        assertTrue(again.shows("$memo  ✎"))
        again.tapRow("$memo  ✎")
        // The neutral button clears the memo back to the placeholder.
        dialog(AlertDialog.BUTTON_NEUTRAL)
        assertTrue(again.shows("(눌러서 입력)"))
        again.tapRow("(눌러서 입력)")
        dialog(AlertDialog.BUTTON_POSITIVE, "논")
        again.tapRow("논  ✎")
        // Whitespace alone also clears the memo, and then the stored key, made of device label and
        // fname, must be gone from memo_user.
        dialog(AlertDialog.BUTTON_POSITIVE, "   ")
        assertTrue(again.shows("(눌러서 입력)"))
        assertFalse(app.getSharedPreferences("memo_user", 0).contains("660A0123/$AREA"))
    }

    @Test fun ownAddressIsKeptOverTheLookupAndRevertsToIt() {
        val looked = "경기 화성시 봉담읍 수영리 154-2"
        val a = openDetail(db, AREA)
        // The looked-up address arrives later, so the test waits for it instead of checking at
        // once.
        assertTrue(a.waitShows("$looked  ✎"))
        a.tapRow("$looked  ✎")
        dialog(AlertDialog.BUTTON_POSITIVE, "경기 화성시 봉담읍 수영리 154-3")
        assertTrue(a.shows("154-3  (수정함)"))
        a.tapRow("154-3  (수정함)")
        // A blank entry keeps the user's own address rather than clearing it.
        dialog(AlertDialog.BUTTON_POSITIVE, " ")
        assertTrue(a.shows("154-3  (수정함)"))

        val again = openDetail(db, AREA)
        Thread.sleep(500)   // the lookup, now from the cache, comes back meanwhile
        idle()
        assertTrue(again.shows("154-3  (수정함)"))
        again.tapRow("154-3  (수정함)")
        // The neutral button drops the user's address and shows the looked-up one again.
        dialog(AlertDialog.BUTTON_NEUTRAL)
        assertTrue(again.shows("$looked  ✎"))
    }

    @Test fun captureSavesAJpegOfTheScreenUnderPicturesMygps() {
        // Registers the stub media provider so that saving to the picture collection works under
        // Robolectric.
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        val a = openDetail(db, AREA)
        shadowOf(a).clickMenuItem(1)
        // The save happens off the main thread, so the test waits for the toast and prints its
        // text if the wait fails.
        assertTrue("" + ShadowToast.getTextOfLatestToast(), waitFor("saved") { ShadowToast.getTextOfLatestToast()?.startsWith("사진에 저장했습니다") == true })
        val f = File(Environment.getExternalStorageDirectory(), "Pictures/MYGPS").listFiles()!!.single()
        // The name holds the kind, the record's date and time, and six more digits.
        assertTrue(f.name, f.name.matches(Regex("MYGPS_면적_2026-06-01_112233_\\d{6}\\.jpg")))
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("(사진 › MYGPS › ${f.name})"))
        val shot = BitmapFactory.decodeFile(f.path)
        val root = a.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // The JPEG must be exactly the size of the content root view, so the whole screen was
        // captured.
        assertEquals(root.width to root.height, shot.width to shot.height)
    }
}
