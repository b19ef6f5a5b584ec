/*
 * Stand-in for the Google Maps SDK classes that GoogleSat calls; the SDK is not served by the
 * registries here. MapView is a plain grey-green view that renders no map. GoogleMap keeps its
 * type, settings and camera, calls its camera listeners when the camera moves, and hands a
 * snapshot of the view back on the main thread.
 */
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

private val main = Handler(Looper.getMainLooper())

class MapView(ctx: Context) : FrameLayout(ctx) {
    private val map = GoogleMap(this)

    init { setBackgroundColor(Color.rgb(84, 110, 92)) }

    fun getMapAsync(callback: OnMapReadyCallback) { main.post { callback.onMapReady(map) } }
    // These lifecycle calls do nothing in this stub, whereas the SDK's MapView needs them
    // forwarded to load and draw its map.
    fun onCreate(saved: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}
    fun onLowMemory() {}
    fun onSaveInstanceState(out: Bundle) {}
}

fun interface OnMapReadyCallback { fun onMapReady(map: GoogleMap) }

class GoogleMap internal constructor(private val view: View) {
    var mapType = MAP_TYPE_NORMAL
    val uiSettings = UiSettings()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set
    private var maxZoom = 21f
    private var onMove: OnCameraMoveListener? = null
    private var onIdle: OnCameraIdleListener? = null

    fun setMaxZoomPreference(zoom: Float) { maxZoom = zoom }
    fun setOnCameraMoveListener(l: OnCameraMoveListener?) { onMove = l }
    fun setOnCameraIdleListener(l: OnCameraIdleListener?) { onIdle = l }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = CameraPosition(update.target, update.zoom.coerceAtMost(maxZoom))
        onMove?.onCameraMove()
        onIdle?.onCameraIdle()
    }

    fun snapshot(callback: SnapshotReadyCallback) {
        val bmp = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        main.post { callback.onSnapshotReady(bmp) }
    }

    fun interface OnCameraMoveListener { fun onCameraMove() }
    fun interface OnCameraIdleListener { fun onCameraIdle() }
    fun interface SnapshotReadyCallback { fun onSnapshotReady(snapshot: Bitmap?) }

    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_HYBRID = 4
    }
}

class UiSettings {
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var isCompassEnabled = true
    var isMapToolbarEnabled = true
    var isZoomControlsEnabled = false
}

class CameraUpdate internal constructor(val target: LatLng, val zoom: Float)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}

object MapsInitializer {
    /**
     * Does no setup in this stub and always returns 0.
     */
    fun initialize(ctx: Context): Int = 0
}
