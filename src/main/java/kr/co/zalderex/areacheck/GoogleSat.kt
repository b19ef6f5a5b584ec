/*
 * Shows a hybrid satellite Google map that mirrors a TrackView camera by converting between the
 * track's center and metres-per-pixel and the map's center and zoom. show() reads track.camera(),
 * sets follow, and either moves the map or parks the position in pending until getMapAsync
 * delivers the map. While follow is on, every camera move and idle writes back through
 * track.setCamera. The owning activity must forward lifecycle calls and onSave.
 */
package kr.co.zalderex.areacheck

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.LatLng
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow

/** Google 위성(하이브리드) 지도 뷰. 지도 준비 전에 show()가 불리면 pending 좌표로 지연 이동. */
class GoogleSat(
    private val activity: Activity,
    saved: Bundle?,
    private val track: TrackView,
) {
    val view: MapView = MapView(activity)

    private var map: GoogleMap? = null
    /**
     * Set only while the map is not ready yet; the getMapAsync callback applies it and then clears
     * it.
     */
    private var pending: Triple<Double, Double, Double>? = null  // lat, lon, mPerPx
    private val density = activity.resources.displayMetrics.density

    /** maps_key 문자열 리소스가 있고 비어있지 않으면 true. */
    val hasKey: Boolean = try {
        // getIdentifier returns 0 when no such resource exists.
        val id = activity.resources.getIdentifier("maps_key", "string", activity.packageName)
        id != 0 && activity.getString(id).isNotBlank()
    } catch (_: Exception) { false }

    init {
        view.visibility = View.GONE
        // Restores from the sub-bundle that onSave writes under the same key.
        view.onCreate(saved?.getBundle("gmap"))
        try { MapsInitializer.initialize(activity) } catch (_: Exception) {}
        view.getMapAsync { g ->
            map = g
            g.mapType = GoogleMap.MAP_TYPE_HYBRID
            g.uiSettings.isRotateGesturesEnabled = false
            g.uiSettings.isTiltGesturesEnabled = false
            g.uiSettings.isCompassEnabled = false
            g.uiSettings.isMapToolbarEnabled = false
            g.uiSettings.isZoomControlsEnabled = false
            g.setMaxZoomPreference(21f)

            g.setOnCameraMoveListener { sync() }
            g.setOnCameraIdleListener { sync() }

            pending?.let { moveTo(it.first, it.second, it.third) }
            pending = null
        }
    }

    fun show() {
        val cam = track.camera() ?: return
        view.visibility = View.VISIBLE
        // Follow is set before moving, so the sync at the end of moveTo writes back.
        track.follow = true
        if (map == null) pending = cam else moveTo(cam.first, cam.second, cam.third)
    }

    fun hide() {
        // Runs while follow is still true, so the track keeps the map's last position.
        sync()
        track.follow = false
        view.visibility = View.GONE
    }

    private fun moveTo(lat: Double, lon: Double, mPerPx: Double) {
        // Inverse of the scale formula in sync. At the equator with density 1 and mPerPx 1.0, z =
        // log2(40075017 / 256) ≈ 17.26, and the result is clamped to 2..21 to match the max zoom
        // preference.
        val z = ln(2 * Math.PI * R * cos(Math.toRadians(lat)) / (256.0 * density * mPerPx)) / ln(2.0)
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), z.toFloat().coerceIn(2f, 21f)))
        sync()
    }

    private fun sync() {
        val g = map ?: return
        // Camera moves are not copied back while the track is not following.
        if (!track.follow) return
        val cp = g.cameraPosition
        val mPerPx = 2 * Math.PI * R * cos(Math.toRadians(cp.target.latitude)) / (256.0 * density * 2.0.pow(cp.zoom.toDouble()))
        track.setCamera(cp.target.latitude, cp.target.longitude, mPerPx)
    }

    /** 뷰가 보이고 지도가 준비되었는지. */
    val shown: Boolean get() = view.visibility == View.VISIBLE && map != null

    /** 지도 스냅샷 비동기(에러/준비 전은 null 콜백). */
    fun snapshot(cb: (Bitmap?) -> Unit) {
        val g = map
        if (g == null) { cb(null); return }
        // Errors thrown by the snapshot call are reported as a null bitmap.
        try { g.snapshot { cb(it) } } catch (_: Exception) { cb(null) }
    }

    // MapView 라이프사이클 중계.
    fun onStart() { view.onStart() }
    fun onResume() { view.onResume() }
    fun onPause() { view.onPause() }
    fun onStop() { view.onStop() }
    fun onDestroy() { view.onDestroy() }
    fun onLowMemory() { view.onLowMemory() }

    /** MapView 상태를 "gmap" 키의 하위 Bundle로 저장. */
    fun onSave(out: Bundle) {
        val b = Bundle()
        view.onSaveInstanceState(b)
        out.putBundle("gmap", b)
    }

    companion object { private const val R = 6378137.0 }
}
