package kr.co.zalderex.areacheck

/** 위도/경도 + 고도(m, 없으면 null). */
data class GeoPt(val lat: Double, val lon: Double, val alt: Double?)
