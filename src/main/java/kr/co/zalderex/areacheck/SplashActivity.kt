/*
 * Shows a white column with a title, a device picture that takes the spare height, a subtitle and
 * a two-tone site line, then opens MainActivity after two seconds or on the first tap. Both the
 * delayed post and the click call next(), and the gone flag lets only the first one through.
 * onDestroy clears the handler so a pending post cannot start MainActivity later.
 */
package kr.co.zalderex.areacheck

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout

/** Splash screen shown briefly before MainActivity. */
class SplashActivity : Activity() {

    /**
     * Bound to the main looper, so the delayed next() runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by the first next() call, so a tap and the timer cannot both launch MainActivity.
     */
    private var gone = false

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val pad = Ui.dp(this, 24)
        val root = Ui.col(this).apply {
            setBackgroundColor(Color.WHITE); gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, Ui.dp(context, 36), pad, Ui.dp(context, 28))
            setOnClickListener { next() }  // a tap skips the delay
        }

        val title = Ui.text(this, "면적측정기록 보기", 28f, Ui.INK, bold = true).apply { gravity = Gravity.CENTER }

        val device = ImageView(this).apply {
            setImageResource(R.drawable.splash_device)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        val sub = Ui.text(this, "MYGPS-660 면적 측정 기록 보기", 14f, Ui.SUB).apply {
            gravity = Gravity.CENTER; setPadding(0, Ui.dp(context, 14), 0, 0)
        }
        val site = Ui.text(this, "", 16f, Ui.SUB).apply {
            gravity = Gravity.CENTER; setPadding(0, Ui.dp(context, 18), 0, 0)
        }.also { tv ->
            val label = "GPS.EXAMPLE   (주)예시회사"
            val txt = SpannableString(label)
            // The span covers only the first "GPS.EXAMPLE".length characters (11), so just the
            // leading name turns accent-colored and bold while the rest stays SUB.
            txt.setSpan(
                ForegroundColorSpan(Ui.ACCENT), 0, "GPS.EXAMPLE".length, 0
            )
            txt.setSpan(
                StyleSpan(Typeface.BOLD), 0, "GPS.EXAMPLE".length, 0
            )
            tv.text = txt
        }

        root.addView(title, Ui.matchW())
        // 그림이 가용 높이를 채우도록 weight 로 배분한다.
        root.addView(
            device,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply {
                // Inside apply, this is the LayoutParams, so the activity must be named explicitly
                // for dp().
                topMargin = Ui.dp(this@SplashActivity, 20)
            }
        )
        root.addView(sub, Ui.matchW())
        root.addView(site, Ui.matchW())
        setContentView(root)

        // Delay is in milliseconds, so this waits 2 seconds.
        handler.postDelayed({ next() }, 2000)
    }

    private fun next() {
        if (gone) return
        gone = true
        startActivity(Intent(this, MainActivity::class.java))
        // Called right after startActivity so the switch fades instead of using the default
        // animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        // Removes the splash from the back stack, so Back in MainActivity does not return here.
        finish()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null); super.onDestroy()
    }
}
