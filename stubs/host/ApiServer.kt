/*
 * Stand-in for the Kakao coord2address API and the VWorld WMTS satellite and WMS cadastral tile
 * servers: one small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver). It checks the
 * keys the app was built with as the services do, answers addresses from a small table of places,
 * draws plain satellite tiles and draws a 40 m parcel grid into each cadastral BBOX.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.BasicStroke
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import org.json.JSONArray
import org.json.JSONObject

class ApiServer(private val kakaoKey: String, private val vworldKey: String, port: Int = 0) : Closeable {

    private class Place(val lat: Double, val lon: Double, val jibun: String, val road: String?)

    private val places = listOf(
        Place(37.2131, 126.9514, "경기 화성시 봉담읍 수영리 154-2", null),
        Place(37.5662, 126.9785, "서울 중구 태평로1가 31", "서울 중구 세종대로 110"),
        Place(36.9210, 126.6290, "충남 당진시 합덕읍 도리 312", "충남 당진시 합덕읍 합덕대로 420"),
    )

    /** Every request's path and query, in the order they came. */
    val asked = CopyOnWriteArrayList<String>()

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/v2/local/geo/coord2address.json") { answer(it) { address(it) } }
        createContext("/req/wmts/1.0.0/") { answer(it) { satellite(it) } }
        createContext("/req/wms") { answer(it) { cadastral(it) } }
        executor = Executors.newFixedThreadPool(4)
        start()
    }

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    override fun close() = http.stop(0)

    private class Reply(val code: Int, val type: String, val body: ByteArray)

    private fun answer(ex: HttpExchange, make: (HttpExchange) -> Reply) {
        asked += ex.requestURI.toString()
        val r = make(ex)
        ex.responseHeaders.set("Content-Type", r.type)
        ex.sendResponseHeaders(r.code, r.body.size.toLong())
        ex.responseBody.use { it.write(r.body) }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun json(code: Int, o: JSONObject) = Reply(code, "application/json;charset=UTF-8", o.toString().toByteArray())

    private fun address(ex: HttpExchange): Reply {
        if (ex.requestHeaders.getFirst("Authorization") != "KakaoAK $kakaoKey")
            return json(401, JSONObject().put("errorType", "AccessDeniedError").put("message", "appkey is not valid"))
        val q = query(ex)
        val lon = q["x"]?.toDoubleOrNull() ?: return json(400, JSONObject().put("message", "x is required"))
        val lat = q["y"]?.toDoubleOrNull() ?: return json(400, JSONObject().put("message", "y is required"))
        val metres = { p: Place -> hypot((p.lon - lon) * cos(Math.toRadians(lat)), p.lat - lat) * 111_195.0 }
        val docs = JSONArray()
        // Only a point within 3 km of one of the three listed places gets a document. The Kakao
        // API answers any point in Korea, so elsewhere this stub returns an empty documents list.
        places.minByOrNull(metres)?.takeIf { metres(it) < 3_000 }?.let { p ->
            docs.put(JSONObject()
                .put("address", JSONObject().put("address_name", p.jibun))
                .put("road_address", p.road?.let { JSONObject().put("address_name", it) } ?: JSONObject.NULL))
        }
        return json(200, JSONObject().put("documents", docs))
    }

    private fun keyRefused() = Reply(200, "text/xml;charset=UTF-8",
        ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ServiceExceptionReport>" +
            "<ServiceException code=\"INCORRECT_KEY\">인증키가 맞지 않습니다</ServiceException>" +
            "</ServiceExceptionReport>").toByteArray())

    /** /req/wmts/1.0.0/KEY/Satellite/z/y/x.jpeg: a plain tile with a darker edge. */
    private fun satellite(ex: HttpExchange): Reply {
        val parts = ex.requestURI.path.split('/')
        // Only the key in the path is read, and z, y and x are ignored. Every tile is therefore
        // the same plain image, unlike VWorld, which serves the imagery of the requested tile.
        if (parts.getOrNull(4) != vworldKey) return keyRefused()
        val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            color = Color(104, 128, 84); fillRect(0, 0, 256, 256)
            color = Color(52, 64, 42); drawRect(0, 0, 255, 255)
            dispose()
        }
        return Reply(200, "image/jpeg", encode(img, "jpg"))
    }

    /** GetMap: a transparent PNG of WIDTH×HEIGHT with the lines of a 40 m grid that fall in BBOX. */
    private fun cadastral(ex: HttpExchange): Reply {
        // Only KEY, WIDTH, HEIGHT and BBOX are read, and LAYERS, CRS and the other parameters are
        // ignored, with BBOX taken as metres. A WMS server would instead draw the requested layers
        // in the requested CRS.
        val q = query(ex)
        if (q["KEY"] != vworldKey) return keyRefused()
        val w = q["WIDTH"]?.toIntOrNull() ?: 256
        val h = q["HEIGHT"]?.toIntOrNull() ?: 256
        val b = q["BBOX"]?.split(',')?.mapNotNull { it.toDoubleOrNull() }?.takeIf { it.size == 4 }
            ?: return Reply(400, "text/xml", "<ServiceException>BBOX</ServiceException>".toByteArray())
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        img.createGraphics().apply {
            color = Color(255, 64, 129); stroke = BasicStroke(2f)
            var x = ceil(b[0] / GRID) * GRID
            while (x <= b[2]) { val px = ((x - b[0]) / (b[2] - b[0]) * w).toInt(); drawLine(px, 0, px, h); x += GRID }
            var y = ceil(b[1] / GRID) * GRID
            while (y <= b[3]) { val py = ((b[3] - y) / (b[3] - b[1]) * h).toInt(); drawLine(0, py, w, py); y += GRID }
            dispose()
        }
        return Reply(200, "image/png", encode(img, "png"))
    }

    private fun encode(img: BufferedImage, format: String) =
        ByteArrayOutputStream().also { ImageIO.write(img, format, it) }.toByteArray()

    private companion object { const val GRID = 40.0 }
}
