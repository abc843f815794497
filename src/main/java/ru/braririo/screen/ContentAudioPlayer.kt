/*
 * Plays one audio file at a time through MediaPlayer and holds audio focus only while playing.
 * load prepares asynchronously, and its prepared listener then applies loop, volume, any pending
 * seek and the requested play state, with results reported through the changed, completed, error
 * and interrupted callbacks. A generation counter, bumped by stop, together with the player
 * identity, makes listeners from earlier loads return early. ready, isPlaying, durationMs and
 * positionMs answer false or zero until preparation succeeds.
 */
package ru.braririo.screen

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import java.io.File

class ContentAudioPlayer(
  context: Context,
  private val changed: () -> Unit,
  private val completed: () -> Unit,
  private val error: (String) -> Unit,
  private val interrupted: () -> Unit,
) {
  private val manager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val attributes = AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_MEDIA)
    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
    .build()
  private val handler = Handler(Looper.getMainLooper())
  private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
    .setAudioAttributes(attributes)
    .setOnAudioFocusChangeListener({ change ->
      when (change) {
        AudioManager.AUDIOFOCUS_GAIN -> player?.runCatching { setVolume(volume, volume) }
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> player?.runCatching { setVolume(volume * 0.2f, volume * 0.2f) }
        AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
          setPlaying(false)
          interrupted()
        }
      }
    }, handler)
    .build()
  private var player: MediaPlayer? = null
  /**
   * Incremented by each stop, so a token captured by load stops matching after the next load or
   * stop.
   */
  private var generation = 0
  private var prepared = false
  /**
   * Holds the requested play state until preparation finishes, and the prepared listener then
   * applies it.
   */
  private var wanted = false
  private var focused = false
  private var volume = 1f
  var failure: String? = null
    private set
  val ready get() = prepared && player != null && failure == null
  val isPlaying get() = ready && runCatching { player?.isPlaying == true }.getOrDefault(false)
  val durationMs get() = if (ready) runCatching { (player?.duration ?: 0).coerceAtLeast(0).toLong() }.getOrDefault(0L) else 0L
  private var pendingPosition = 0
  private var seeking = false
  /**
   * While unprepared or mid-seek, the pending target is reported instead of the player position,
   * so the shown position does not jump back during a seek.
   */
  val positionMs get() = if (!ready || seeking) pendingPosition.toLong() else runCatching { (player?.currentPosition ?: 0).coerceAtLeast(0).toLong() }.getOrDefault(0L)

  fun load(file: File, loop: Boolean, volumePercent: Int, positionMs: Long, start: Boolean) {
    // Releases any previous player and bumps the generation before the new token is taken.
    stop()
    val token = generation
    wanted = start
    pendingPosition = positionMs.coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
    volume = volumePercent.coerceIn(0, 100) / 100f
    val candidate = MediaPlayer()
    player = candidate
    fun fail() {
      // Ignore callbacks from a player that is no longer current.
      if (!isCurrent(token, candidate)) return
      failure = "ТВ не смог воспроизвести аудио. Попробуйте MP3, AAC или M4A с другой кодировкой."
      wanted = false
      prepared = false
      abandonFocus()
      runCatching { candidate.reset() }
      error(failure!!)
      changed()
    }
    candidate.setOnErrorListener { _, _, _ -> fail(); true }
    candidate.setOnPreparedListener {
      if (!isCurrent(token, candidate)) return@setOnPreparedListener
      prepared = true
      candidate.isLooping = loop
      candidate.setVolume(volume, volume)
      candidate.setOnSeekCompleteListener {
        if (!isCurrent(token, candidate)) return@setOnSeekCompleteListener
        seeking = false
        pendingPosition = 0
        changed()
      }
      if (pendingPosition > 0) {
        // The target is clamped to the duration, so 90000 on a 60000 ms file seeks to 60000.
        pendingPosition = pendingPosition.coerceAtMost(candidate.duration.coerceAtLeast(0))
        seeking = true
        candidate.seekTo(pendingPosition)
      }
      setPlaying(wanted)
      changed()
    }
    candidate.setOnCompletionListener {
      // A looping player is ignored here, and otherwise focus is released once playback finishes.
      if (!isCurrent(token, candidate) || loop) return@setOnCompletionListener
      wanted = false
      abandonFocus()
      completed()
      changed()
    }
    try {
      candidate.setAudioAttributes(attributes)
      candidate.setDataSource(file.path)
      candidate.prepareAsync()
    } catch (_: Exception) {
      fail()
    }
  }

  // Both the load generation and the player instance must still match.
  private fun isCurrent(token: Int, candidate: MediaPlayer) =
    token == generation && player === candidate

  fun setVolume(percent: Int) {
    volume = percent.coerceIn(0, 100) / 100f
    if (ready) player?.runCatching { setVolume(volume, volume) }
  }

  fun setPlaying(play: Boolean) {
    wanted = play && failure == null
    val active = player
    if (!prepared || active == null) return
    if (wanted) {
      // Focus is requested only while not already held, and if it is denied, playback stays off
      // and the interruption is reported.
      if (!focused) focused = manager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
      if (!focused) {
        wanted = false
        interrupted()
        return
      }
      runCatching { if (!active.isPlaying) active.start() }.onFailure {
        failure = "Не удалось запустить аудио. Откройте файл заново."
        wanted = false
        abandonFocus()
        error(failure!!)
      }
    } else {
      runCatching { if (active.isPlaying) active.pause() }
      abandonFocus()
    }
  }

  fun seek(positionMs: Long) {
    // Before the duration is known, the cap is Int.MAX_VALUE, and the value waits in
    // pendingPosition until the prepared listener seeks to it.
    pendingPosition = positionMs.coerceIn(0, durationMs.takeIf { it > 0 } ?: Int.MAX_VALUE.toLong()).toInt()
    if (ready) {
      seeking = true
      runCatching { player?.seekTo(pendingPosition) }
      changed()
    }
  }

  private fun abandonFocus() {
    if (!focused) return
    focused = false
    manager.abandonAudioFocusRequest(focus)
  }

  fun stop() {
    // Bumping the generation makes every listener of the released player return early.
    generation++
    wanted = false
    prepared = false
    seeking = false
    pendingPosition = 0
    failure = null
    val previous = player
    player = null
    runCatching { previous?.release() }
    abandonFocus()
  }
}
