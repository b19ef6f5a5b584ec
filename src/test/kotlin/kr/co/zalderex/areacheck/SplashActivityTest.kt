/*
 * Runs SplashActivity under Robolectric, checks that its image comes from R.drawable.splash_device
 * and that its text is shown, then taps the image's parent and runs the main looper for 2 s,
 * expecting MainActivity to be started exactly once and the splash to be finishing.
 */
package kr.co.zalderex.areacheck

import android.widget.ImageView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test fun showsTheDeviceThenStartsMainOnceEvenWhenTapped() {
        val a = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val img = a.window.decorView.find<ImageView>()!!
        assertEquals(R.drawable.splash_device, shadowOf(img.drawable).createdFromResId)
        assertTrue(a.shows("면적측정기록 보기"))

        (img.parent as android.view.View).performClick()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val started = shadowOf(a)
        assertEquals(MainActivity::class.java.name, started.nextStartedActivity.component?.className)
        // nextStartedActivity takes the intent off Robolectric's queue, so a second call giving
        // null shows that the tap and the timer together started Main only once.
        assertNull(started.nextStartedActivity)
        assertTrue(a.isFinishing)
    }
}
