package ru.braririo.screen

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

fun AlertDialog.Builder.showThemed(): AlertDialog = create().also(AlertDialog::showThemed)

fun AlertDialog.showThemed() {
    // Shown first so the dialog window and decor view exist before they are themed.
    show()
    val current: Context = context
    window?.let { dialogWindow: Window ->
        AppTheme.refreshWindow(current, dialogWindow)
        // Reapplies the theme before every draw; returning true lets the frame proceed.
        dialogWindow.decorView.viewTreeObserver.addOnPreDrawListener {
            AppTheme.refreshWindow(current, dialogWindow)
            true
        }
    }
}

@JvmName("showThemedBuilder")
fun showThemed(builder: AlertDialog.Builder): AlertDialog = builder.showThemed()

@JvmName("showThemedDialog")
fun showThemed(dialog: AlertDialog) = dialog.showThemed()

/** Builds a palette from ten RRGGBB strings in the order of AppearancePalette's roles. */
internal fun colors(vararg hex: String): AppearancePalette =
    hex.map { android.graphics.Color.parseColor("#$it") }.let {
        AppearancePalette(it[0], it[1], it[2], it[3], it[4], it[5], it[6], it[7], it[8], it[9])
    }

/** The stored palette choice and the system night mode, read wherever a screen is coloured. */
internal object AppTheme {
    const val PREFS = "appearance"
    const val PALETTE = "palette"

    fun palettePreference(context: Context): PalettePreference = PalettePreference.parse(
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PALETTE, null)
    )

    fun save(context: Context, palette: PalettePreference) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PALETTE, palette.saved).apply()
    }

    fun dark(context: Context): Boolean =
        context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES

    fun palette(context: Context): AppearancePalette = palettePreference(context).colors(dark(context))

    fun pageColor(context: Context): Int = palette(context).page

    fun refreshWindow(context: Context, window: Window) {
        val palette = palette(context)
        window.decorView.setBackgroundColor(palette.page)
        window.statusBarColor = palette.page
        window.navigationBarColor = palette.page
        recolor(window.decorView, palette)
    }

    // Text on the page takes ink, or muted where it already shows some palette's muted; controls keep their own fills.
    private fun recolor(view: View, palette: AppearancePalette) {
        UiControls.restyle(view, palette)
        when (view) {
            // A check box's label stands on the page.
            is CompoundButton -> view.setTextColor(palette.ink)
            // A dialog's own buttons are text on the page too, in the palette's accent.
            is Button -> if (view.id in intArrayOf(android.R.id.button1, android.R.id.button2, android.R.id.button3)) view.setTextColor(palette.accent)
            is EditText -> { view.setTextColor(palette.ink); view.setHintTextColor(palette.muted) }
            is TextView -> view.setTextColor(if (PalettePreference.entries.any { view.currentTextColor in listOf(it.light.muted, it.dark.muted) }) palette.muted else palette.ink)
            is ViewGroup -> for (index in 0 until view.childCount) recolor(view.getChildAt(index), palette)
        }
    }
}
