/*
 * The start: runs the app as the phone starts it, with Robolectric as the host. It launches
 * SplashActivity, lets its 2 s pass, launches the MainActivity that it started, prints the texts
 * of each screen and writes target/start-<screen>.png. It also starts the stand-ins of stubs/host
 * and points the app's settings at them: the Kakao/VWorld server (KakaoAddress.host,
 * VWorldSat.host), the MediaStore provider, and, with -Ddevice=FOLDER, a 660 on 127.0.0.1
 * (DeviceLink.port) that plays that folder.
 */
package kr.co.zalderex.areacheck

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.Device660
import stubs.MediaProvider

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @Test fun start() {
        val api = apiServer()
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        val device = System.getProperty("device")?.let { Device660(File(it)) }
        device?.let { DeviceLink.port = it.port; println("660 stand-in: 127.0.0.1 port ${it.port}, files in ${it.root}") }
        println("Kakao/VWorld stand-in: ${api.url}")

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        screen("splash", splash)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        waitFor("main screen", 3) { main.window.decorView.width > 0 }
        screen("main", main)
        device?.close()
        api.close()
    }
}

/** Every non-blank text on the screen, top to bottom. */
fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
    else -> emptyList()
}

/** Runs the main looper, as the phone would, until [done] holds or [secs] pass. */
fun waitFor(what: String, secs: Int = 20, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + secs * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false.also { println("waited ${secs}s for $what") }
}

/** Prints the screen's texts and writes target/start-<name>.png. */
fun screen(name: String, a: Activity) {
    val root = a.window.decorView
    println("== $name: ${a.title}")
    texts(root).forEach { println("  $it") }
    val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bmp))
    File("target/start-$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
