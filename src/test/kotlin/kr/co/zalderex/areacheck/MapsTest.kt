/*
 * Tests the map and address features of the detail screen against ApiServer stubs. server() starts
 * a stub, adds it to the list that is closed after each test, and points the address and tile
 * clients at it; starting another stub repoints them. This lets a test switch keys or servers in
 * the middle. note() draws the TrackView so it updates its private note, then reads that note
 * through reflection. The tests cover the address row and its cache, address errors, satellite
 * tiles with their fallback, and cadastral tiles with their disk cache.
 */
package kr.co.zalderex.areacheck

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.LruCache
import android.view.View
import com.google.android.gms.maps.MapView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.floor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.ApiServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MapsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val servers = ArrayList<ApiServer>()
    /**
     * Default keys are the app's own; passing another key makes the stub refuse the app's
     * requests.
     */
    private fun server(kakaoKey: String = app.getString(R.string.kakao_rest_key), vworldKey: String = app.getString(R.string.vworld_key)) =
        apiServer(kakaoKey, vworldKey).also { servers += it }

    @After fun down() = servers.forEach { it.close() }

    private fun note(t: TrackView): String? {
        t.draw(Canvas(Bitmap.createBitmap(t.width, t.height, Bitmap.Config.ARGB_8888)))
        // Reflection is needed because note is private; drawing first lets it reflect the current
        // camera.
        return TrackView::class.java.getDeclaredField("note").apply { isAccessible = true }.get(t) as String?
    }

    @Test fun addressRowShowsBothKakaoLinesAndTheCacheServesThemOffline() {
        val api = server()
        val a = openDetail(sampleDb(tmp.newFile()), DIST)
        // Both address lines show in the row, the lot line above the road line.
        assertTrue(a.waitShows("서울 중구 태평로1가 31\n서울 중구 세종대로 110  ✎"))
        // Only one request goes out, with longitude as x and latitude as y to seven decimals.
        assertTrue(api.asked.single().startsWith("/v2/local/geo/coord2address.json?x=126.9785000&y=37.5662000"))
        api.close()
        // The server is closed, so this answer can only come from the cache.
        val cached = KakaoAddress.lookup(app, 37.5662, 126.9785)
        assertEquals("서울 중구 태평로1가 31" to "서울 중구 세종대로 110", cached.jibun to cached.road)
    }

    @Test fun addressErrorsAreShownOnTheRow() {
        // The stub expects a different key, so the row must show the key error.
        server(kakaoKey = "another-key")
        assertTrue(openDetail(sampleDb(tmp.newFile()), AREA).waitShows("카카오 키가 맞지 않습니다 (appkey is not valid)  (눌러서 직접 입력)"))
        server()
        // Points with no address at the stub give a "no address" row.
        val far = measureDb(tmp.newFile()) { measure("far", "2026-06-03 09:00:00", Measure.FTYPE_DIST); points("far", 35.5 to 128.0, 35.501 to 128.0) }
        assertTrue(openDetail(far, "far").waitShows("주소가 없는 곳입니다  (눌러서 직접 입력)"))
    }

    @Test fun satelliteDrawsVWorldTilesThenFallsBackToGoogleWhenTheKeyIsRefused() {
        val api = server()
        val a = openDetail(sampleDb(tmp.newFile()), AREA)
        val track = a.window.decorView.find<TrackView>()!!
        a.tapRow("위성영상")
        // Tapping the satellite row turns on the tile layer.
        assertTrue(track.vworld)
        // The tile path uses the app's key and orders zoom, row and then column.
        val wmts = Regex("/req/wmts/1.0.0/${app.getString(R.string.vworld_key)}/Satellite/(\\d+)/(\\d+)/(\\d+).jpeg")
        assertTrue(waitFor("tiles") { note(track); api.asked.any { wmts.matches(it) } })
        // Destructured as z, y, x to follow the path order; peek below takes z, x, y.
        val (z, y, x) = wmts.matchEntire(api.asked.first { wmts.matches(it) })!!.destructured.toList().map { it.toInt() }
        assertTrue(waitFor("tile in cache") { VWorldSat.peek(z, x, y) != null })
        // The column of the field's west edge at this zoom lies within two tiles of the one
        // fetched.
        assertTrue(floor(VWorldSat.tileX(126.9514, z)).toInt() in x - 2..x + 2)

        // The new stub refuses the app's key, and zooming eight times in forces tiles that are not
        // cached.
        server(vworldKey = "ANOTHER-KEY")
        val cam = track.camera()!!
        track.setCamera(cam.first, cam.second, cam.third * 8)
        val map = a.window.decorView.find<MapView>()!!
        // After the refusal the map view appears, the track follows it and the failure flag stays
        // set.
        assertTrue(waitFor("fallback") { note(track); map.visibility == View.VISIBLE })
        assertTrue(track.follow)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("브이월드 키를 쓸 수 없어 구글 위성으로 바꿉니다 (200 "))
        assertTrue(VWorldSat.failed)
    }

    @Test fun cadastralNeedsZoomThenFetchesTilesOfTheirBboxAndKeepsThemOnDisk() {
        val api = server()
        val a = openDetail(sampleDb(tmp.newFile()), AREA)
        val track = a.window.decorView.find<TrackView>()!!
        val fitted = track.camera()!!
        // A third value of 50 is treated as too far out for cadastral tiles, so only the note
        // shows and no request is made.
        track.setCamera(fitted.first, fitted.second, 50.0)
        a.tapRow("지적도")
        assertEquals("지적도는 더 확대하면 보입니다", note(track))
        val wms = { api.asked.filter { it.startsWith("/req/wms?") } }
        assertTrue(wms().isEmpty())

        track.setCamera(fitted.first, fitted.second, fitted.third)
        note(track)
        // Back at the fitted view, at least four tiles are requested and the note clears.
        assertTrue(waitFor("cadastral tiles") { wms().size >= 4 && note(track) == null })
        // Each BBOX is one tile of the zoom in EPSG:900913 metres, the field's own among them.
        val half = PI * 6378137.0
        val tiles = wms().map { q ->
            assertTrue(q, q.contains("CRS=EPSG:900913") && q.contains("WIDTH=256&HEIGHT=256"))
            val b = Regex("BBOX=([^&]+)").find(q)!!.groupValues[1].split(',').map { it.toDouble() }
            // The world width divided by the tile width is 2^z. A width of 2·half/2^17 gives z =
            // 17.
            val z = Math.round(Math.log(2 * half / (b[2] - b[0])) / Math.log(2.0)).toInt()
            // s is the tile side at zoom z, and the BBOX height must equal it to within a
            // centimetre.
            val s = 2 * half / (1 shl z)
            assertEquals(s, b[3] - b[1], 0.01)
            // The column is counted from the west edge and the row from the top, as tile numbers
            // are.
            Triple(z, Math.round((b[0] + half) / s).toInt(), Math.round((half - b[3]) / s).toInt())
        }
        val z = tiles.first().first
        // The tile holding the field's south-west corner must be among those requested.
        assertTrue(tiles.toString(), Triple(z, floor(VWorldSat.tileX(126.9514, z)).toInt(), floor(VWorldSat.tileY(37.2131, z)).toInt()) in tiles)

        // With the server gone and the memory cache emptied, the tile still comes, from the disk.
        api.close()
        (Cadastral::class.java.getDeclaredField("mem").apply { isAccessible = true }.get(null) as LruCache<*, *>).evictAll()
        val (tz, tx, ty) = tiles.first()
        val done = CountDownLatch(1)
        // get returns null while it loads and calls back when the tile is ready; peek then finds
        // it.
        assertNull(Cadastral.get(tz, tx, ty) { done.countDown() })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertNotNull(Cadastral.peek(tz, tx, ty))
    }
}
