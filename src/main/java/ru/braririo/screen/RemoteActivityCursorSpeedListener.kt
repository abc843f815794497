/*
 * Maps seek bar progress to the pad's pointer sensitivity, cancels interaction when a drag starts,
 * and stores the raw progress when it stops.
 */
package ru.braririo.screen

import android.content.SharedPreferences
import android.widget.SeekBar

class RemoteActivityCursorSpeedListener(
    private val activity: RemoteActivity,
    private val prefs: SharedPreferences,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress 0 gives 0.5; 20 gives 2.5.
        activity.pad.sensitivity = progress / 10f + 0.5f
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        activity.cancelInteraction()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        prefs.edit().putInt("sensitivity", seekBar.progress).apply()
    }
}
