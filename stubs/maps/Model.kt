/* Stand-in for the Google Maps SDK model classes that GoogleSat reads (see Maps.kt). */
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)

class CameraPosition(val target: LatLng, val zoom: Float)
