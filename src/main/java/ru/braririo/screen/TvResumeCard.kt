/*
 * Shows a continue-viewing button over a one-line summary, both filled from the `current` supplier
 * and hidden together when it returns null. refresh() is the one place that reads the supplier,
 * and it records the result in `displayed`. A one-second tick repeats refresh() only while the
 * card is attached and visible. A click re-reads the supplier and resumes only if it still names
 * the displayed video; otherwise it calls `unavailable`.
 */
package ru.braririo.screen

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class TvResumeCard(
    context: Context,
    private val current: () -> TvResumeEntry?,
    private val resume: (TvResumeEntry) -> Unit,
    private val unavailable: () -> Unit = {}
) : LinearLayout(context) {
    val button: Button
    private val detail: TextView
    private var displayed: TvResumeEntry? = null
    private var watching = false
    // Reposts itself every second and checks its guards on each run, so a tick already queued ends
    // the loop once watching stops or the card is detached or hidden.
    private val refreshTick = object : Runnable {
        override fun run() {
            if (!watching || !isAttachedToWindow || !isShown) return
            refresh()
            postDelayed(this, 1_000L)
        }
    }

    init {
        orientation = VERTICAL
        isFocusable = false
        button = TvHomeStyle.action(context, "Продолжить просмотр", R.drawable.ui_play, true) {
            continueViewing()
        }
        button.id = View.generateViewId()
        button.tag = "tv_resume_play"
        detail = TvHomeStyle.text(context, "", 14f).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        addView(button, LayoutParams(LayoutParams.MATCH_PARENT, dp(52)))
        addView(
            detail,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(6)
                bottomMargin = dp(16)
            }
        )
        refresh()
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    fun refresh() {
        val entry = current()
        displayed = entry
        // Read before the button is hidden, so the check below knows whether focus was on it.
        val keepsFocus = button.hasFocus()
        button.visibility = if (entry == null) View.GONE else View.VISIBLE
        detail.visibility = button.visibility
        if (entry != null) {
            // For name "Film" at 65_000 ms the summary reads "Film · с 1:05".
            val summary = "${entry.name} · с ${entry.time}"
            detail.text = summary
            button.contentDescription = "Продолжить просмотр. $summary"
        } else {
            detail.text = ""
            button.contentDescription = "Продолжить просмотр"
            if (keepsFocus) {
                button.clearFocus()
                unavailable()
            }
        }
    }

    private fun continueViewing() {
        val shown = displayed ?: return
        val fresh = current()
        // Matching is by video, not by position, so a newer position is still resumed with the
        // fresh entry. A vanished or different entry refreshes the card and reports unavailable
        // instead.
        if (fresh != null && shown.sameVideo(fresh)) {
            displayed = fresh
            resume(fresh)
            refresh()
        } else {
            refresh()
            unavailable()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isShown) watch(true)
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        watch(isVisible)
    }

    private fun watch(visible: Boolean) {
        watching = visible
        // Removing first keeps at most one tick queued, however often visibility changes.
        removeCallbacks(refreshTick)
        if (visible && isAttachedToWindow) {
            refresh()
            postDelayed(refreshTick, 1_000L)
        }
    }

    override fun onDetachedFromWindow() {
        watching = false
        removeCallbacks(refreshTick)
        super.onDetachedFromWindow()
    }
}
