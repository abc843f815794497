/*
 * A VideoView that sizes itself from the prepared player's video dimensions and the chosen picture
 * mode. prepared stores the player and forgetSource clears it, and both request a new layout, as a
 * mode change does. onMeasure re-reads the source size before asking TvPictureLayout for the final
 * dimensions.
 */
package ru.braririo.screen

import android.content.Context
import android.media.MediaPlayer
import android.widget.VideoView

internal class TvContentVideoView(context: Context) : VideoView(context) {
    private var preparedPlayer: MediaPlayer? = null
    private var sourceWidth = 0
    private var sourceHeight = 0
    private var pictureMode = TvPictureMode.FIT

    fun prepared(player: MediaPlayer) {
        preparedPlayer = player
        refreshSourceSize()
        requestLayout()
    }

    fun forgetSource() {
        preparedPlayer = null
        sourceWidth = 0
        sourceHeight = 0
        requestLayout()
    }

    fun pictureMode(mode: TvPictureMode) {
        if (pictureMode == mode) return
        pictureMode = mode
        requestLayout()
    }

    private fun refreshSourceSize() {
        preparedPlayer?.let { player ->
            runCatching { player.videoWidth to player.videoHeight }.getOrNull()?.let { (width, height) ->
                if (width > 0 && height > 0) {
                    sourceWidth = width
                    sourceHeight = height
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        refreshSourceSize()
        // Under an unspecified spec there is no bound to fit into, so VideoView's own measurement
        // stands, as it also does when TvPictureLayout returns null.
        if (
            MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ||
            MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
        ) return

        TvPictureLayout.size(
            sourceWidth,
            sourceHeight,
            MeasureSpec.getSize(widthMeasureSpec),
            MeasureSpec.getSize(heightMeasureSpec),
            pictureMode,
        )?.let { setMeasuredDimension(it.width, it.height) }
    }
}
