/*
 * Builds views in code: shared colors, dp-to-pixel conversion, a preset TextView, horizontal and
 * vertical LinearLayouts, and LayoutParams factories. pair combines these into a row with a
 * fixed-width label and a value that fills the rest. Every call returns a new view or params
 * object, so no params instance is shared between views.
 */
package kr.co.zalderex.areacheck

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView

/** Small helpers for building views in code. */
object Ui {

    val INK = Color.rgb(33, 33, 33)
    val SUB = Color.rgb(97, 97, 97)
    val WARN = Color.rgb(198, 40, 40)
    val ACCENT = Color.rgb(230, 81, 0)
    val AREA_BG = Color.rgb(255, 243, 224)
    val DIST_BG = Color.rgb(227, 242, 253)

    /**
     * applyDimension returns float pixels, and toInt truncates them: at density 2.625, 24 dp gives
     * 63.0 and so 63 px, and at density 1.5, 1 dp gives 1.5 and so 1 px.
     */
    fun dp(ctx: Context, v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), ctx.resources.displayMetrics).toInt()

    fun text(ctx: Context, s: CharSequence = "", sp: Float = 15f, color: Int = INK, bold: Boolean = false): TextView =
        TextView(ctx).apply {
            text = s
            // Size is in sp, so it follows the user's font scale.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            setTextColor(color)
            // Passing the current typeface keeps its family and only adds bold.
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    /**
     * Children are centered vertically, so label and value line up even at different text sizes.
     */
    fun row(ctx: Context): LinearLayout =
        LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }

    fun col(ctx: Context): LinearLayout =
        LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    fun wrap(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)

    fun matchW(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)

    /** Weighted layout params: a width share in a row, or a height share in a column. */
    fun weight(w: Float = 1f, horizontal: Boolean = true): LinearLayout.LayoutParams =
        if (horizontal) LinearLayout.LayoutParams(0, WRAP_CONTENT, w)
        else LinearLayout.LayoutParams(MATCH_PARENT, 0, w)

    fun pair(ctx: Context, label: String, value: CharSequence, valueColor: Int = INK): LinearLayout =
        row(ctx).apply {
            // The fixed 76 dp label width keeps values aligned when several pairs are stacked.
            addView(text(ctx, label, 15f, SUB), LinearLayout.LayoutParams(dp(ctx, 76), WRAP_CONTENT))
            // weight() gives zero width with weight 1, so the value takes all width left after the
            // label.
            addView(text(ctx, value, 16f, valueColor), weight())
            setPadding(0, dp(ctx, 2), 0, dp(ctx, 2))
        }
}
