/*
 * Updates the undo button through updateUndo, then reposts itself every second while the dialog
 * shows, a non-empty token is held and its expiry is still ahead. The token and expiry are shared
 * Ref holders, so values written elsewhere are read on each tick.
 */
package ru.braririo.screen

import android.app.AlertDialog
import android.os.Handler
import android.widget.Button

import kotlin.jvm.internal.Ref

internal class ContentLibraryUndoTick(
    private val dialog: AlertDialog,
    private val undoToken: Ref.ObjectRef<String>,
    private val undoExpiresAt: Ref.LongRef,
    private val handler: Handler,
    private val undoButton: Button,
) : Runnable {
    override fun run() {
        updateUndo(undoExpiresAt, undoButton, undoToken)
        if (dialog.isShowing && undoToken.element.isNotEmpty() && undoExpiresAt.element > System.currentTimeMillis()) {
            handler.postDelayed(this, 1000)
        }
    }
}
