package ru.braririo.screen

import android.app.AlertDialog
import android.content.Context
import android.view.Window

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
