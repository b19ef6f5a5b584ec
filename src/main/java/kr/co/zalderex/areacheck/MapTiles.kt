/*
 * Keeps two map layer switches, satellite and cadastral, in the "map" preferences. init() must run
 * first: before it the getters read false and the setters fail on the unset lateinit.
 */
package kr.co.zalderex.areacheck

import android.content.Context
import android.content.SharedPreferences

object MapTiles {
    private lateinit var prefs: SharedPreferences
    private val ready get() = ::prefs.isInitialized
    fun init(ctx: Context) { if (!ready) prefs = ctx.applicationContext.getSharedPreferences("map", Context.MODE_PRIVATE) }
    var satellite: Boolean
        get() = ready && prefs.getBoolean("gsat", false)
        set(v) { prefs.edit().putBoolean("gsat", v).apply() }
    var cadastral: Boolean
        get() = ready && prefs.getBoolean("cad2", false)
        set(v) { prefs.edit().putBoolean("cad2", v).apply() }
}
