/*
 * Builds the shared frame for inner pages. root is the view to install, a ScrollView that holds
 * body. The header with the back arrow and title is added in init, so it is always body's first
 * child. label and action then append views below it in call order. On API 30 and later, the
 * scroll view pads itself by the system bar insets.
 */
package ru.braririo.screen

import android.app.Activity
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

// Общий каркас внутренних страниц: одинаковые отступы, заголовок и системные inset.
class PageLayout(private val activity: Activity, title: String, back: () -> Unit) {
    val body = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(16), dp(20), dp(20))
    }
    /**
     * isFillViewport stretches body to at least the visible height, so the brand background covers
     * short pages too.
     */
    val root = ScrollView(activity).apply {
        isFillViewport = true; background = BrandBackground(activity)
        addView(body)
        // Below API 30 no padding is applied. The insets are returned unconsumed either way.
        setOnApplyWindowInsetsListener { view, insets ->
            if (Build.VERSION.SDK_INT >= 30) {
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            }
            insets
        }
    }

    init {
        val header = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL
            addView(UiControls.icon(activity, R.drawable.ui_arrow_left, "Назад", back),
                LinearLayout.LayoutParams(dp(48), dp(48)))
            addView(TextView(activity).apply { text = title; textSize = 22f; setTextColor(UiControls.ink)
                // A zero width with weight 1 lets the title fill whatever remains after the 48 dp
                // icon.
                setPadding(dp(12), 0, 0, 0) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        body.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(16) })
    }

    /**
     * The result is truncated, not rounded: 20 dp at density 2.75 gives 55 px.
     */
    fun dp(n: Int) = (n * activity.resources.displayMetrics.density).toInt()
    /**
     * Adds the view to body as a side effect and also returns it.
     */
    fun label(value: String) = TextView(activity).apply { text = value; textSize = 16f; setTextColor(UiControls.ink)
        setPadding(0, dp(12), 0, dp(12)); body.addView(this) }
    /**
     * An icon of 0 is passed straight to UiControls.button; each button spans the full width with
     * an 8 dp top gap.
     */
    fun action(title: String, icon: Int = 0, block: () -> Unit) =
        UiControls.button(activity, title, icon, action = block).also {
            body.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
        }
}
