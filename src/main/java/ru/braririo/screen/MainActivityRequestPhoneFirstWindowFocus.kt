/*
 * Puts focus on a dialog's negative button once its window first gains focus, then unregisters
 * itself so later focus changes are ignored.
 */
package ru.braririo.screen

import android.app.AlertDialog
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button

class MainActivityRequestPhoneFirstWindowFocus(
    private val decor: View,
    private val negative: Button,
    private val dialog: AlertDialog,
    private val activity: MainActivity,
) : ViewTreeObserver.OnWindowFocusChangeListener {
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (!hasFocus) return
        if (decor.viewTreeObserver.isAlive) {
            decor.viewTreeObserver.removeOnWindowFocusChangeListener(this)
        }
        negative.post {
            // The post defers the request, and by then the dialog may be dismissed or no longer
            // the consentDialog, so both are rechecked.
            if (dialog.isShowing && activity.consentDialog === dialog) negative.requestFocus()
        }
    }
}
