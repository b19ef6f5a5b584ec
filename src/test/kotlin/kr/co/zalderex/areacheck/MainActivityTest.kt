/*
 * Checks the main screen with two saved devices: the last one's measure list shows at start and
 * opens details, and the other one's broken file gives an error line. It also checks that a typed
 * address no phone network holds is refused before any connection.
 */
package kr.co.zalderex.areacheck

import android.widget.Button
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Writes the device's database file through write, then remembers a fetch with size 0 and
     * empty md5 and note. The order of save calls decides which device is last.
     */
    private fun save(store: Store, sn: String, write: (File) -> Unit) {
        val info = DeviceInfo("127.0.0.1", sn, "4.2.1", 0)
        write(store.dbFileFor(info))
        store.remember(DeviceLink.Fetched(info, 0, "", ""))
    }

    @Test fun listsTheLastDevicesMeasuresAndOpensOne() {
        val store = Store(app)
        // Deliberately not a database, so opening this device must show a read error.
        save(store, "660B0001") { f -> f.parentFile!!.mkdirs(); f.writeText("not a database") }
        save(store, "660A0123") { sampleDb(it) }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The list is read on a thread, so the test waits for the orphan row that comes last.
        assertTrue(a.waitShows("목록에 없음"))
        val t = texts(a.window.decorView)
        // The first text on screen is the IP field, prefilled from the last IP stored.
        assertEquals("127.0.0.1", t.first())
        val rows = t.filter { it.startsWith("면적 ") || it.startsWith("거리 ") || it.startsWith("목록에 없음 ") }
        // Newest first, where the distance record gets its date from its fname, and the orphan at
        // the end.
        assertEquals(listOf("거리   2026-06-02  08:00:00", "면적   2026-06-01  11:22:33", "목록에 없음   2026-05-30  07:00:00"), rows)
        // Five points remain of the eight stored, since the unusable ones are dropped.
        assertTrue("${Geo.fmtArea(1210.0)}   · 점 5개" in t)

        a.tapRow("면적   2026-06-01")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, i.component?.className)
        assertEquals(store.last()!!.db.path, i.getStringExtra(DetailActivity.EXTRA_DB))
        assertEquals(AREA, i.getStringExtra(DetailActivity.EXTRA_FNAME))
        // The default passed is true, so false shows that the extra was really sent.
        assertFalse(i.getBooleanExtra(DetailActivity.EXTRA_ORPHAN, true))
        assertEquals("660A0123", i.getStringExtra(DetailActivity.EXTRA_DEVICE))
        a.tapRow("목록에 없음   2026-05-30")
        assertTrue(shadowOf(a).nextStartedActivity.getBooleanExtra(DetailActivity.EXTRA_ORPHAN, false))

        // Tapping the other saved device replaces the list with that device's read error.
        a.tapRow("660B0001   127.0.0.1")
        assertTrue(a.waitShows("660B0001 측정 기록"))
        assertTrue(a.waitShows("file is not a database"))

        // A typed address that no network of the phone holds is refused before any link.
        a.window.decorView.find<Button> { it.text == "받기" }!!.performClick()
        assertTrue(a.shows("127.0.0.1 는 폰이 붙은 어느 망에도 없는 주소입니다"))
    }
}
