/*
 * Debounces text edits: each change cancels the pending refresh on the handler and reschedules it,
 * so refresh runs once, 180 ms after the last change.
 */
package ru.braririo.screen

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher

internal class ContentLibraryDialogTextWatcher(
    private val handler: Handler,
    private val refresh: Runnable,
    ) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Debounce: refresh only once typing pauses
        handler.removeCallbacks(refresh)
        // Removing before posting keeps only one queued refresh from this watcher; without it
        // every keystroke would queue its own run.
        handler.postDelayed(refresh, 180)
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
