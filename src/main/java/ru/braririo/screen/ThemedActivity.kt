package ru.braririo.screen

import android.app.Activity
import android.os.Bundle

/** Applies the light or dark app theme before the activity builds its views. */
open class ThemedActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so the window decor is built with it.
        setTheme(if (AppTheme.dark(this)) R.style.DarkAppTheme else R.style.AppTheme)
        super.onCreate(savedInstanceState)
        AppTheme.refreshWindow(this, window)
        // The page's views come after onCreate, so the theme is reapplied before every draw, as for dialogs.
        window.decorView.viewTreeObserver.addOnPreDrawListener { AppTheme.refreshWindow(this, window); true }
    }
}
