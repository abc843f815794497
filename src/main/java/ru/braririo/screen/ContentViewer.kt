/*
 * Plays library content full screen: single photos, videos and audio files, playlists of them with
 * a display time for each photo and optional looping background music, and a white canvas of ink
 * strokes. JSON commands enter through executeContent on the main thread. Each is validated,
 * changes library data or playback, then resyncs music and refreshes a JSON snapshot that the
 * status methods read. The on-screen bar, media keys, player callbacks and a 500 ms ticker all
 * share the same mutable state (mode, entries, index, playing, awaitingResume, completed,
 * playbackFailure), and the ticker also saves resume checkpoints. showFile loads every library or
 * temporary file, and clear tears everything down to idle.
 */
package ru.braririo.screen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * manualInteraction runs on user actions while something is shown, and leave runs after the close
 * button or the stop key has cleared the viewer.
 */
internal class ContentViewer(context: Context, private val manualInteraction: () -> Unit = {}, private val leave: () -> Unit) : FrameLayout(context) {
    private val library = ContentLibrary.get(context)
    // Bound to the main looper, so the photo timer and the ticker run on the UI thread with the
    // views and callbacks.
    private val handler = Handler(Looper.getMainLooper())
    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER; setBackgroundColor(Color.BLACK) }
    private val video = TvContentVideoView(context)
    // Stays hidden except in audio mode, where it replaces the picture with a note symbol and the
    // track name.
    private val audioCard = TextView(context).apply { gravity = Gravity.CENTER; textSize = 30f; setTextColor(Color.WHITE); setBackgroundColor(Color.BLACK); visibility = GONE; setPadding(dp(32), dp(32), dp(32), dp(32)) }
    private val caption = TextView(context).apply { setTextColor(UiControls.ink); textSize = 16f }
    private val bar = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12), 0, dp(12), 0); setBackgroundColor(Color.WHITE) }
    private var pictureMode = TvPictureMode.FIT
    // Toggles between FIT and FILL only while a photo or video is shown. Ink mode always displays
    // as FIT through effectivePictureMode.
    private val pictureControl = UiControls.button(context, "Заполнить экран", R.drawable.ui_maximize_2) {
        if (mode == "photo" || mode == "video") {
            notifyManualInteraction()
            pictureMode = if (pictureMode == TvPictureMode.FIT) TvPictureMode.FILL else TvPictureMode.FIT
            applyPictureMode()
        }
    }
    // Holds the decoded photo or the ink canvas. releaseFrame recycles it, and showInk reuses it
    // only if it is a mutable 1920×1080 bitmap.
    private var bitmap: Bitmap? = null
    // Set only when showFile is called with temporary = true (from showMedia). releaseFrame
    // deletes the file when the frame is released.
    private var temporaryFile: File? = null
    private var currentId = ""
    private var currentName = ""
    private var playlistId = ""
    private var playlistName = ""
    // musicMediaId is the music the playlist asks for, and musicLoadedId is what the music player
    // actually holds. syncMusic compares the two to decide between reloading and only adjusting
    // volume and play state.
    private var musicMediaId = ""
    private var musicName = ""
    private var musicVolume = ContentAudio.DEFAULT_MUSIC_VOLUME
    private var musicWarning = ""
    private var musicLoadedId = ""
    // Every callback acts only in audio mode. They refresh state, handle the end of the track,
    // record a failure, and pause when another source takes the sound.
    private val audio = ContentAudioPlayer(
        context,
        { if (mode == "audio") updateState() },
        {
            if (mode == "audio") {
                // Inside a playing playlist, the end of a track moves to the next entry. Otherwise
                // playback is marked completed and the saved resume point is dropped.
                if (entries.isNotEmpty() && playing) advance(1) else { playing = false; completed = true; if (currentId.isNotEmpty()) library.clearResume(); setMessage("Аудио завершено"); updateState() }
            }
        },
        { failure -> if (mode == "audio") { playbackFailure = failure; playing = false; setMessage(failure); updateState() } },
        { if (mode == "audio") { pause(); setMessage("Аудио приостановлено: другой источник использует звук"); updateState() } },
    )
    // Plays the looping background track of a playlist. Only its failure and sound-source
    // callbacks do anything, and the latter pauses only in photo mode.
    private val music = ContentAudioPlayer(
        context,
        { updateState() },
        {},
        { failure -> musicWarning = failure; updateState() },
        { if (mode == "photo") { pause(); setMessage("Показ приостановлен: другой источник использует звук"); updateState() } },
    )
    // Each pair is a mediaId and the seconds that entry stays on screen when it is a photo. An
    // empty list means a single item is shown, not a playlist.
    private var entries = emptyList<Pair<String, Int>>()
    // Stays -1 outside a playlist. setMessage and updateState show it as index + 1 of
    // entries.size.
    private var index = -1
    private var repeat = false
    private var playing = false
    private var completed = false
    // A non-null value blocks play() and checkpoints until the next file is loaded through
    // showFile or the viewer is cleared.
    private var playbackFailure: String? = null
    // True when a saved position was found and the user must pick «Продолжить» or «С начала».
    // Playback does not start and checkpoint skips saving.
    private var awaitingResume = false
    // Video position in ms to apply once the player is prepared. Until then positionMs reports it
    // as a floor, so a restored position shows right away.
    private var pendingPosition = 0
    // elapsedRealtime of the last saved checkpoint. Unforced checkpoints within 5 s of it are
    // skipped.
    private var checkpointAt = 0L
    private var panelVisible = true
    private var scrubbing = false
    // After a video seek, the reported position is pinned to seekTarget for up to 1.5 s or until
    // the seek completes. This stops the bar from jumping back to the old position meanwhile.
    private var seekTarget = -1
    private var seekUntil = 0L
    private val scrub = SeekBar(context).apply { contentDescription = "Позиция воспроизведения"; isFocusable = true; visibility = GONE }
    private val resumeButton = UiControls.button(context, "Продолжить") { manual { resumePlayback() } }
    private val startButton = UiControls.button(context, "С начала") { manual { startFromBeginning() } }
    // Posted by schedulePhoto. It checks again that a photo is still playing before it moves to
    // the next entry.
    private val advancePhoto = Runnable { if (playing && mode == "photo") advance(1) }
    // Reposts itself every 500 ms until mode is idle. releaseFrame removes it, and showFile posts
    // it again.
    private val ticker = object : Runnable { override fun run() { syncMusic(); updateState(); checkpoint(false); if (mode != "idle") handler.postDelayed(this, 500) } }
    // updateState rebuilds this string. The field is volatile, so a read from another thread sees
    // the last written snapshot.
    @Volatile private var playerJson = "{}"
    // Takes one of idle, photo, video, audio or ink: showFile sets the first three content modes,
    // showInk sets ink and clear sets idle.
    @Volatile var mode = "idle"; private set
    @Volatile var message = ""; private set

    init {
        setBackgroundColor(Color.BLACK); clipChildren = true; clipToPadding = true
        // Each content view gets a 56 dp bottom margin so it sits above the bar. updateViewport
        // later recomputes it from panel visibility and picture mode.
        addView(video, LayoutParams(-1, -1, Gravity.CENTER).apply { bottomMargin = dp(56) })
        addView(image, LayoutParams(-1, -1, Gravity.CENTER).apply { bottomMargin = dp(56) })
        addView(audioCard, LayoutParams(-1, -1, Gravity.CENTER).apply { bottomMargin = dp(56) })
        bar.addView(caption, LinearLayout.LayoutParams(0, -2, 1f))
        listOf(resumeButton, startButton).forEach { bar.addView(it, LinearLayout.LayoutParams(dp(112), dp(48)).apply { marginEnd = dp(4) }) }
        // Pause and play are icon buttons. The ±10 s buttons are 80 dp wide and the rest 48 dp,
        // and every press goes through manual so the interaction callback fires first.
        listOf("‹" to { previous() }, "−10 с" to { seek(-10) }, "Пауза" to { pause() }, "Играть" to { play() }, "+10 с" to { seek(10) }, "›" to { next() }).forEach { (text, action) ->
            bar.addView((when (text) { "Пауза" -> UiControls.icon(context, R.drawable.ui_pause, "Пауза") { manual(action) }
                "Играть" -> UiControls.icon(context, R.drawable.ui_play, "Воспроизвести") { manual(action) }
                else -> UiControls.button(context, text) { manual(action) }
            }).apply { if (text == "‹") contentDescription = "Предыдущий файл"; if (text == "›") contentDescription = "Следующий файл" }, LinearLayout.LayoutParams(dp(if (text.contains("10")) 80 else 48), dp(48)).apply { marginEnd = dp(4) })
        }
        bar.addView(pictureControl, LinearLayout.LayoutParams(dp(180), dp(48)).apply { marginEnd = dp(4) })
        // The close button saves a checkpoint through clear() and then calls leave.
        bar.addView(UiControls.icon(context, R.drawable.ui_x, "Закрыть показ") { manual { clear(); leave() } }, LinearLayout.LayoutParams(dp(48), dp(48)))
        addView(scrub, LayoutParams(-1, dp(24), Gravity.BOTTOM).apply { bottomMargin = dp(56) })
        addView(bar, LayoutParams(-1, dp(56), Gravity.BOTTOM))
        scrub.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // During a touch drag, scrubbing suppresses seeks, and onStopTrackingTouch issues one
            // final seek. Key-driven changes report fromUser without tracking and seek at once.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { if (fromUser && !scrubbing) manual { seekAbsolute(progress.toLong()) } }
            override fun onStartTrackingTouch(seekBar: SeekBar?) { notifyManualInteraction(); scrubbing = true }
            override fun onStopTrackingTouch(seekBar: SeekBar?) { scrubbing = false; seekAbsolute(scrub.progress.toLong()) }
        })
        // Once prepared, a pending position is clamped to the duration: a restored 90000 ms in a
        // 60000 ms video seeks to 60000 and stays pinned for 1.5 s. Playback starts only if
        // playing is already true. Seek completion clears the pin and forces a checkpoint.
        video.setOnPreparedListener { player -> video.prepared(player); player.isLooping = false; player.setOnSeekCompleteListener { seekTarget = -1; updateState(); checkpoint(true) }; if (pendingPosition > 0) { seekTarget = pendingPosition.coerceAtMost(player.duration.coerceAtLeast(0)); seekUntil = SystemClock.elapsedRealtime() + 1_500; video.seekTo(seekTarget); pendingPosition = 0 }; if (playing) video.start(); setMessage(if (awaitingResume) "Продолжить или начать с начала" else if (playing) "Видео воспроизводится" else "Пауза"); updateState() }
        video.setOnCompletionListener {
            // Mirrors the audio completion callback. Inside a playing playlist it advances,
            // otherwise it marks completed and drops the saved resume point.
            if (entries.isNotEmpty() && playing) advance(1) else { playing = false; completed = true; if (currentId.isNotEmpty()) library.clearResume(); setMessage("Видео завершено"); updateState() }
        }
        // Records a failure that blocks play(), stops the photo timer and returns true to report
        // the error as handled.
        video.setOnErrorListener { _, _, _ -> playbackFailure = "ТВ не поддерживает этот файл. Выберите другой файл или откройте его заново."; playing = false; handler.removeCallbacks(advancePhoto); setMessage(playbackFailure!!); updateState(); true }
        // The viewer starts hidden. showFile and showInk make it visible, and clear hides it
        // again.
        visibility = GONE
        applyPictureMode()
        updateState()
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
    // Prefixes the counter in a playlist, for example "2/5 · Пауза". updateState rewrites the
    // caption in full whenever it runs.
    private fun setMessage(value: String) { message = value; caption.text = if (entries.isNotEmpty()) "${index + 1}/${entries.size} · $value" else value }

    // The only writer of playerJson. It also derives the caption, the visibility of the resume
    // buttons and the scrub bar range from the current mode and position.
    private fun updateState() {
        val position = positionMs()
        // Reading the video duration is wrapped so that a throwing player reads as 0. Photos
        // report their display time, and idle and ink report 0.
        val duration = when (mode) { "video" -> runCatching { video.duration.coerceAtLeast(0).toLong() }.getOrDefault(0L); "audio" -> audio.durationMs; "photo" -> photoDuration; else -> 0L }
        playerJson = JSONObject().put("mode", mode).put("playing", playing).put("currentId", currentId).put("playlistId", playlistId).put("currentName", currentName).put("playlistName", playlistName).put("awaitingResume", awaitingResume).put("index", index).put("positionMs", position).put("durationMs", duration).put("message", message).put("audioReady", mode != "audio" || audio.ready).put("musicMediaId", musicMediaId).put("musicName", musicName).put("musicPlaying", music.isPlaying).put("musicVolume", musicVolume).put("musicWarning", musicWarning).toString()
        // Empty parts are dropped. A playlist photo reads, for example, "2/5 · Beach · 0:12 / 0:30
        // · Фотография".
        caption.text = listOf(if (entries.isNotEmpty()) "${index + 1}/${entries.size}" else "", currentName, if (duration > 0) "${time(position)} / ${time(duration)}" else "", message).filter(String::isNotEmpty).joinToString(" · ")
        resumeButton.visibility = if (awaitingResume) VISIBLE else GONE
        startButton.visibility = resumeButton.visibility
        // The scrub bar is shown only with the panel, a known duration and no pending resume
        // choice.
        scrub.visibility = if (panelVisible && duration > 0 && !awaitingResume) VISIBLE else GONE; scrub.isEnabled = duration > 0 && !awaitingResume
        // Left alone while the user drags, so the thumb is not pulled back. The max is clamped to
        // Int because SeekBar takes Int.
        if (!scrubbing) { scrub.max = duration.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(); scrub.progress = position.coerceAtMost(duration).toInt() }
    }

    // Minutes are not wrapped into hours: 3725000 ms gives 62 minutes and 3725 % 60 = 5 seconds,
    // so "62:05".
    private fun time(value: Long): String = String.format("%d:%02d", value / 60_000, (value / 1_000) % 60)
    // For a playlist photo, position is the time elapsed of its display time. With photoDuration
    // 10000 and a deadline 4000 ms away, it reports 6000. A paused photo uses photoRemaining
    // instead of the deadline.
    private fun positionMs(): Long = when (mode) {
        "video" -> if (seekTarget >= 0 && SystemClock.elapsedRealtime() < seekUntil) seekTarget.toLong() else maxOf(pendingPosition.toLong(), runCatching { video.currentPosition.coerceAtLeast(0).toLong() }.getOrDefault(0L))
        "audio" -> audio.positionMs
        "photo" -> if (photoDuration > 0) (photoDuration - (if (playing) (photoDeadline - SystemClock.elapsedRealtime()).coerceIn(0L, photoDuration) else photoRemaining)).coerceIn(0L, photoDuration) else 0L
        else -> 0L
    }

    // Saves nothing when there is no current item, a resume choice is pending, playback has
    // completed or failed, or a single photo is shown outside a playlist. Unforced calls are
    // limited to one every 5 s.
    private fun checkpoint(force: Boolean) {
        if (currentId.isEmpty() || awaitingResume || completed || playbackFailure != null || (mode != "video" && mode != "audio" && playlistId.isEmpty())) return
        val now = SystemClock.elapsedRealtime(); if (!force && now - checkpointAt < 5_000) return
        // A single file still under 500 ms is not saved. Playlist entries are saved even at 0, so
        // their index is kept.
        val position = positionMs(); if (playlistId.isEmpty() && position < 500L) return
        checkpointAt = now
        library.scheduleResume(JSONObject().put("mediaId", currentId).put("playlistId", playlistId).put("index", index).put("positionMs", position).put("updatedAt", System.currentTimeMillis()))
    }

    // Each call parses playerJson into a fresh object, so callers can change the result without
    // touching the stored snapshot.
    fun contentStatus(): JSONObject = library.snapshot().put("player", JSONObject(playerJson))
    fun playbackStatus(): JSONObject = JSONObject().put("player", JSONObject(playerJson)).put("resume", library.resumeStatus()).put("capabilities", JSONArray(ContentLibrary.CAPABILITIES)).put("limits", library.limits())

    fun executeContent(command: JSONObject): JSONObject {
        // This check runs before the try, so a call off the main thread throws to the caller
        // instead of returning an error object.
        check(Looper.myLooper() == Looper.getMainLooper())
        return try {
        var trash: JSONObject? = null
        // Some branches below read this validated object, others the original command.
        val validated = ContentAudio.validateMusicCommand(ContentCommands.validate(command))
        when (validated.getString("action")) {
            "media-update" -> {
                library.updateMedia(command)
                currentName = library.item(currentId)?.optString("name") ?: currentName
            }
            "media-bulk-folder" -> library.moveMedia(validated)
            "media-delete" -> {
                val id = command.getString("mediaId")
                // Playback stops, with a checkpoint, before the file is deleted whenever the file
                // is shown or belongs to the running playlist.
                if (currentId == id) clear() else if (entries.any { it.first == id }) clear()
                library.deleteMedia(id)
                syncMusic()
            }
            "media-trash" -> {
                // The selection is read before trashing so membership can still be checked. The
                // trash result carries the undo token for the reply.
                val selected = library.selectedMedia(validated)
                trash = library.trashMedia(validated)
                // Cleared without remembering, so no resume point is saved for trashed media. If
                // only the music track is affected, music is just resynced.
                if (currentId in selected || entries.any { it.first in selected }) clear(remember = false)
                else if (musicMediaId in selected) syncMusic()
            }
            "media-restore" -> library.restoreMedia(validated.getString("undoToken"))
            "playlist-save" -> library.savePlaylist(command).also { if (it.optString("id") == playlistId) playlistName = it.getString("name") }
            "playlist-music" -> library.updatePlaylistMusic(validated).also { syncMusic() }
            "playlist-delete" -> {
                val id = command.getString("playlistId")
                if (playlistId == id) clear()
                library.deletePlaylist(id)
            }
            "playlist-play" -> startPlaylist(command.getString("playlistId"))
            "playlist-append" -> library.appendPlaylist(validated)
            "favorite-play" -> {
                val mediaId = validated.optString("mediaId")
                // This local shadows the playlistId field, which this branch does not read.
                val playlistId = validated.optString("playlistId")
                // Both checks throw IllegalStateException, which the catch below turns into a
                // reply carrying this message.
                if (mediaId.isNotEmpty()) check(library.item(mediaId) != null) { "Файл сценария уже удалён" }
                else check(library.playlist(playlistId) != null) { "Плейлист сценария уже удалён или пуст" }
                // Set before loading, so the applyPictureMode calls inside showFile already use
                // the requested mode.
                pictureMode = if (validated.getString("pictureMode") == "fill") TvPictureMode.FILL else TvPictureMode.FIT
                if (mediaId.isNotEmpty()) showSaved(mediaId, fromStart = true) else startPlaylist(playlistId, fromStart = true)
                applyPictureMode()
            }
            "select" -> showSaved(command.optString("mediaId", command.optString("id")))
            "resume-play" -> resumePlayback(command)
            "play-from-start" -> startFromBeginning(command)
            "resume-clear" -> {
                if (awaitingResume) clear(remember = false)
                library.clearResume()
            }
            "play" -> if (awaitingResume) throw IllegalStateException("Выберите «Продолжить» или «С начала»") else playbackFailure?.let { throw IllegalStateException(it) } ?: play()
            "pause" -> pause()
            "seek" -> if (command.has("positionMs") && command.has("seconds")) throw IllegalArgumentException("Укажите позицию или сдвиг, но не оба") else if (command.has("positionMs")) {
                // Rejects non-integral JSON values such as 1.5 or the string "100". The next check
                // keeps the position within Int range.
                require(command.get("positionMs").let { it is Int || it is Long })
                val position = command.getLong("positionMs")
                require(position in 0L until 2_147_483_648L)
                seekAbsolute(position)
            } else {
                val seconds = command.getInt("seconds")
                // Limits a relative jump to one hour in either direction. For example, -30 moves
                // back 30000 ms, clamped at 0 by seek.
                require(seconds in -3600..3600)
                seek(seconds)
            }
            "previous" -> previous()
            "next" -> next()
            "stop" -> clear()
            "status" -> Unit
            else -> throw IllegalArgumentException("Неизвестная команда библиотеки")
        }
        // Runs after every successful branch, so the reply's state already reflects the music and
        // the position after the change.
        syncMusic()
        updateState()
        // The undo fields are added only for a trash action.
        JSONObject().put("ok", true).put("message", if (trash == null) "Готово" else "Файлы удалены. Отменить можно в течение 30 секунд").put("state", contentStatus()).also { result -> trash?.let { result.put("undoToken", it.getString("undoToken")).put("undoExpiresAt", it.getLong("undoExpiresAt")) } }
        } catch (e: IllegalArgumentException) {
            JSONObject().put("ok", false).put("message", e.message?.take(200) ?: "Неверные параметры")
        } catch (e: IllegalStateException) {
            JSONObject().put("ok", false).put("message", e.message?.take(200) ?: "Файл недоступен")
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("message", "Не удалось выполнить команду библиотеки")
        }
    }

    // A saved position is used only when it belongs to this same file opened outside a playlist.
    // fromStart drops it, and clearing then skips the checkpoint of the item being replaced.
    fun showSaved(id: String, fromStart: Boolean = false) {
        val item = library.item(id) ?: throw IllegalArgumentException("Файл отсутствует в библиотеке ТВ")
        val resume = library.resumeStatus().takeIf { !fromStart && it.optBoolean("available") && it.optString("mediaId") == id && it.optString("playlistId").isEmpty() }
        clear(remember = !fromStart); if (fromStart) library.clearResume()
        currentId = id; currentName = item.getString("name"); awaitingResume = resume != null
        showFile(library.mediaFile(id), item.getString("mime"), false, 0L, startPlayback = !awaitingResume, position = resume?.optLong("positionMs") ?: 0L)
        // A single photo that failed to load reports its error message as the command failure.
        // Single photos have no timer because entries is empty.
        if (mode == "photo" && !playing && !awaitingResume) throw IllegalStateException(message)
        if (mode == "photo" && playing) setMessage(item.getString("name"))
        updateState()
    }

    // Loads the playlist, restores the saved index and position if the saved point belongs to this
    // playlist, and starts the entry unless the user must first choose how to resume.
    fun startPlaylist(id: String, fromStart: Boolean = false) {
        val playlist = library.playlist(id) ?: throw IllegalArgumentException("Плейлист не найден")
        val resume = library.resumeStatus().takeIf { !fromStart && it.optBoolean("available") && it.optString("playlistId") == id }
        clear(remember = !fromStart); if (fromStart) library.clearResume()
        playlistId = id; playlistName = playlist.getString("name"); repeat = playlist.getBoolean("repeat"); awaitingResume = resume != null
        // Music fields are set before showEntry, so its showFile → syncMusic can start the track
        // and show the right warning.
        musicMediaId = playlist.optString("musicMediaId"); musicVolume = playlist.optInt("musicVolume", ContentAudio.DEFAULT_MUSIC_VOLUME)
        if (playlist.optBoolean("musicMissing")) musicWarning = "Музыкальный файл удалён. Фотографии продолжатся без музыки."
        val items = playlist.getJSONArray("items"); entries = (0 until items.length()).map { i -> items.getJSONObject(i).let { it.getString("mediaId") to it.getInt("seconds") } }
        if (entries.isEmpty()) throw IllegalStateException("Плейлист пуст")
        // A restored index is not range-checked here: resumeStatus() has already moved it inside
        // this playlist's items, which are these entries. showEntry returns silently if it falls
        // outside entries.
        index = resume?.optInt("index", 0) ?: 0
        showEntry(autoplay = !awaitingResume, restoredPosition = resume?.optLong("positionMs") ?: 0L)
        // Throws when the entry could not start, for example a deleted or unreadable file. A
        // pending resume choice is not an error.
        if (!playing && !awaitingResume) throw IllegalStateException(message)
        // Records the playlist start at once, so the saved point moves even before the first
        // unforced checkpoint.
        if (!awaitingResume) checkpoint(true)
    }

    // Does nothing when index is outside entries. A deleted entry stops all sound but keeps the
    // current mode and frame, and shows a message asking to reopen the playlist.
    private fun showEntry(autoplay: Boolean = true, restoredPosition: Long = 0L) {
        val entry = entries.getOrNull(index) ?: return
        val item = library.item(entry.first)
        if (item == null) {
            playing = false; audio.setPlaying(false); music.setPlaying(false); if (mode == "video") runCatching { video.pause() }
            setMessage("Файл удалён. Откройте плейлист заново.")
            updateState(); return
        }
        currentId = entry.first; currentName = item.getString("name"); completed = false
        // The entry's seconds become the photo display time, so 8 s gives 8000 ms. Load exceptions
        // are caught below and turned into a message.
        try { showFile(library.mediaFile(entry.first), item.getString("mime"), false, entry.second * 1_000L, startPlayback = autoplay, position = restoredPosition) }
        catch (e: Exception) { playing = false; audio.setPlaying(false); music.setPlaying(false); handler.removeCallbacks(advancePhoto); setMessage("Файл недоступен. Выберите другой или следующий.") }
        // Only the name message depends on the condition. updateState runs in every case.
        if (mode == "photo" && playing) setMessage(item.getString("name")); updateState()
    }

    // Without repeat, stepping past the end finishes the playlist and drops the saved point, and
    // stepping back from the first entry stays on index 0. With repeat, the index wraps in both
    // directions: size 3, index 0, step -1 gives ((-1 % 3) + 3) % 3 = 2.
    private fun advance(step: Int) {
        if (entries.isEmpty()) return
        val target = index + step
        if (target >= entries.size && !repeat) { playing = false; completed = true; handler.removeCallbacks(advancePhoto); if (mode == "video") runCatching { video.pause() }; audio.setPlaying(false); music.setPlaying(false); library.clearResume(); setMessage("Плейлист завершён"); updateState(); return }
        index = if (repeat) ((target % entries.size) + entries.size) % entries.size else target.coerceIn(0, entries.lastIndex); awaitingResume = false; showEntry(); checkpoint(true)
    }
    fun next() = advance(1); fun previous() = advance(-1)

    // Optional mediaId or playlistId must match the saved point. The item reopens in awaiting
    // state, and then the flag is cleared and playback forced, so the saved position is applied.
    private fun resumePlayback(command: JSONObject = JSONObject()) {
        val status = library.resumeStatus(); check(status.optBoolean("available")) { "Нет сохранённой позиции" }
        val mediaId = command.optString("mediaId"); val playlistId = command.optString("playlistId")
        require(mediaId.isEmpty() || mediaId == status.optString("mediaId")) { "Для этого файла нет сохранённой позиции" }
        require(playlistId.isEmpty() || playlistId == status.optString("playlistId")) { "Для этого плейлиста нет сохранённой позиции" }
        if (status.optString("playlistId").isNotEmpty()) startPlaylist(status.getString("playlistId")) else showSaved(status.getString("mediaId"))
        awaitingResume = false; play(); checkpoint(true)
    }

    // A playlist is chosen first: the one named, else the current one, else the saved one when no
    // mediaId is given. A file is chosen next. So a current single file loses to a saved playlist
    // when the command names neither.
    private fun startFromBeginning(command: JSONObject = JSONObject()) {
        require(command.optString("mediaId").isEmpty() || command.optString("playlistId").isEmpty()) { "Выберите файл или плейлист" }
        val status = library.resumeStatus()
        val selectedPlaylist = command.optString("playlistId").ifEmpty { if (command.optString("mediaId").isEmpty()) playlistId.ifEmpty { status.optString("playlistId") } else "" }
        val selectedFile = command.optString("mediaId").ifEmpty { currentId.ifEmpty { status.optString("mediaId") } }
        when {
            selectedPlaylist.isNotEmpty() -> startPlaylist(selectedPlaylist, fromStart = true)
            selectedFile.isNotEmpty() -> showSaved(selectedFile, fromStart = true)
            else -> throw IllegalStateException("Сначала выберите файл")
        }
    }

    // Saves a checkpoint, then stops all media and playlist state without going through clear(),
    // so mode becomes ink rather than idle. No ticker runs in this mode.
    fun showInk(strokes: List<InkDocument.Stroke>) {
        checkpoint(force = true)
        handler.removeCallbacks(advancePhoto); handler.removeCallbacks(ticker); audio.stop(); stopMusic(); audioCard.visibility = GONE
        video.forgetSource(); video.stopPlayback(); temporaryFile?.delete(); temporaryFile = null
        currentId = ""; currentName = ""; playlistId = ""; playlistName = ""; entries = emptyList(); index = -1; playing = false; playbackFailure = null; awaitingResume = false
        video.visibility = GONE; image.visibility = VISIBLE
        // A decoded photo is normally immutable, so a new canvas is usually created. The old
        // drawable is detached before the old bitmap is recycled.
        val canvas = bitmap.takeIf { it != null && it.isMutable && it.width == 1920 && it.height == 1080 } ?: Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888).also { image.setImageDrawable(null); bitmap?.recycle(); bitmap = it }
        bitmap = canvas
        // Each point draws a line from the previous point plus a round dot, giving rounded joins.
        // The width scales with pressure: width 8 at pressure 0.5 gives a 4 px line and a dot of
        // radius 2.
        Canvas(canvas).apply { drawColor(Color.WHITE); val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }; for (stroke in strokes) { paint.color = stroke.color; var previous: InkDocument.Point? = null; for (point in stroke.points) { paint.strokeWidth = stroke.width * point.pressure; previous?.let { drawLine(it.x, it.y, point.x, point.y, paint) }; drawCircle(point.x, point.y, paint.strokeWidth / 2f, paint); previous = point } } }
        image.setImageBitmap(canvas); mode = "ink"; applyPictureMode(); setMessage("Холст · ${strokes.size} штрихов"); visibility = VISIBLE; updateState()
    }

    // The file is marked temporary, so the next releaseFrame deletes it.
    fun showMedia(file: File, mime: String) { clear(); showFile(file, mime, true, 0L) }

    // Frees only the current frame: timers, audio, video source, bitmap and temporary file.
    // Playlist fields and background music survive, so showEntry can move between entries without
    // stopping the music.
    private fun releaseFrame() { handler.removeCallbacks(advancePhoto); handler.removeCallbacks(ticker); seekTarget = -1; seekUntil = 0; audio.stop(); audioCard.visibility = GONE; video.forgetSource(); video.stopPlayback(); image.setImageDrawable(null); bitmap?.recycle(); bitmap = null; temporaryFile?.delete(); temporaryFile = null }

    // photoDeadline is the elapsedRealtime at which advancePhoto fires, photoRemaining the ms left
    // when not running, and photoDuration the display time. A display time of 0 means no timer and
    // position 0.
    private var photoDeadline = 0L
    private var photoRemaining = 0L
    private var photoDuration = 0L

    private fun showFile(file: File, mime: String, temporary: Boolean, photoMs: Long, startPlayback: Boolean = true, position: Long = 0L) {
        // Background music stops for any non-image file. For images, syncMusic below decides
        // whether it plays.
        if (!mime.startsWith("image/")) music.setPlaying(false)
        releaseFrame(); panel(panelVisible)
        if (temporary) temporaryFile = file
        playing = startPlayback; completed = false; playbackFailure = null; visibility = VISIBLE
        // A restored position shortens the photo timer: photoMs 10000 with position 4000 leaves
        // 6000 ms.
        photoDuration = photoMs; photoRemaining = (photoMs - position).coerceIn(0, photoMs); pendingPosition = position.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        if (mime.startsWith("image/")) {
            mode = "photo"; applyPictureMode(); video.visibility = GONE; image.visibility = VISIBLE
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // The first decode reads only the dimensions. Files whose width or height falls
            // outside 1..32768 are rejected before any pixels are decoded.
            BitmapFactory.decodeFile(file.path, options); if (options.outWidth !in 1..32_768 || options.outHeight !in 1..32_768) { playing = false; setMessage("Изображение повреждено или слишком большое"); syncMusic(); updateState(); return }
            var sample = 1
            // The sample size doubles until both sides fit 1920×1080: 4000×3000 tries 2
            // (2000×1500, too wide) and settles on 4 (1000×750).
            while (options.outWidth / sample > 1920 || options.outHeight / sample > 1080) sample *= 2
            bitmap = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
            image.setImageBitmap(bitmap)
            if (bitmap == null) { playing = false; setMessage("Не удалось открыть изображение"); syncMusic(); updateState(); handler.postDelayed(ticker, 500); return }
            // schedulePhoto starts the timer only in a playing playlist, so a single photo stays
            // until changed.
            setMessage(if (!awaitingResume) "Фотография" else "Продолжить или начать с начала"); schedulePhoto()
        } else if (mime in ContentWire.audioTypes) {
            mode = "audio"; applyPictureMode(); image.visibility = GONE; video.visibility = GONE; audioCard.visibility = VISIBLE
            audioCard.text = "♫\n\n${currentName.ifEmpty { "Музыка" }}"
            audioCard.contentDescription = "Музыка: ${currentName.ifEmpty { "Аудиофайл" }}"
            setMessage(if (!awaitingResume) "Открытие аудио…" else "Продолжить или начать с начала")
            // The content track plays once at full volume. The background music player is separate
            // and loops.
            audio.load(file, loop = false, volumePercent = 100, positionMs = position, start = startPlayback)
            if (audio.failure == null && !awaitingResume) setMessage(if (startPlayback) "Аудио воспроизводится" else "Пауза")
        } else { mode = "video"; applyPictureMode(); image.visibility = GONE; video.visibility = VISIBLE; setMessage("Открытие видео…"); video.setVideoURI(Uri.fromFile(file)) }
        syncMusic(); updateState(); handler.postDelayed(ticker, 500)
    }

    // Counts from photoRemaining rather than the full display time, so a resumed or moved photo
    // keeps its elapsed time.
    private fun schedulePhoto() { handler.removeCallbacks(advancePhoto); if (entries.isNotEmpty() && playing) { val now = SystemClock.elapsedRealtime(); photoDeadline = now + photoRemaining; handler.postDelayed(advancePhoto, photoRemaining) } }

    // A paused playlist photo stores its time left, at least 1 ms, so play() reschedules it. The
    // forced checkpoint saves the paused position.
    fun pause() { if (mode == "video") runCatching { video.pause() }; audio.setPlaying(false); music.setPlaying(false); if (mode == "photo" && playing && entries.isNotEmpty()) photoRemaining = (photoDeadline - SystemClock.elapsedRealtime()).coerceAtLeast(1); playing = false; handler.removeCallbacks(advancePhoto); if (mode != "idle") setMessage("Пауза"); updateState(); checkpoint(true) }
    // Guards run in order: pending resume choice, recorded failure, idle or ink. A completed
    // playlist restarts from entry 0. playing is read again after syncMusic, since the music
    // player's callback can call pause().
    fun play() { if (awaitingResume) { setMessage("Выберите «Продолжить» или «С начала»"); updateState(); return }; playbackFailure?.let { playing = false; setMessage(it); updateState(); return }; if (mode == "idle" || mode == "ink") return; if (completed && entries.isNotEmpty()) { index = 0; showEntry(); return }; playing = true; completed = false; awaitingResume = false; if (mode == "video") runCatching { video.start() } else if (mode == "audio") audio.setPlaying(true) else if (mode == "photo") schedulePhoto(); syncMusic(); if (!playing) { updateState(); return }; setMessage(if (mode == "video") "Видео воспроизводится" else if (mode == "audio") "Аудио воспроизводится" else "Фотография"); updateState(); checkpoint(true) }
    // Only video and audio move relative to their position, and the result is clamped at 0. Other
    // modes just refresh state.
    fun seek(seconds: Int) { if (mode != "video" && mode != "audio") { updateState(); return }; seekAbsolute((positionMs() + seconds * 1_000L).coerceAtLeast(0)) }
    // A video without a known duration stores the target for the prepared listener. A photo in a
    // playlist moves its timer: with photoDuration 10000, seeking to 3000 leaves 7000 ms.
    fun seekAbsolute(position: Long) { require(position in 0..Int.MAX_VALUE); if (mode == "video") { val duration = runCatching { video.duration.coerceAtLeast(0) }.getOrDefault(0); if (duration > 0) { pendingPosition = 0; seekTarget = position.coerceAtMost(duration.toLong()).toInt(); seekUntil = SystemClock.elapsedRealtime() + 1_500; video.seekTo(seekTarget) } else pendingPosition = position.toInt() } else if (mode == "audio") audio.seek(position) else if (mode == "photo") { if (photoDuration > 0) { photoRemaining = photoDuration - position.coerceAtMost(photoDuration); schedulePhoto() } }; updateState(); checkpoint(true) }
    fun panel(show: Boolean) { panelVisible = show; bar.visibility = if (show) VISIBLE else GONE; updateState(); updateViewport() }
    private fun effectivePictureMode(): TvPictureMode = if (mode == "ink") TvPictureMode.FIT else pictureMode

    // The button label and icon follow the chosen pictureMode, while the views follow the
    // effective one. So ink shows FIT without losing the user's choice.
    private fun applyPictureMode() {
        val active = effectivePictureMode()
        image.scaleType = if (active == TvPictureMode.FILL) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
        video.pictureMode(active)
        pictureControl.visibility = if (mode == "photo" || mode == "video") VISIBLE else GONE
        pictureControl.text = if (pictureMode == TvPictureMode.FIT) "Заполнить экран" else "Показать целиком"
        pictureControl.contentDescription = if (pictureMode == TvPictureMode.FIT) "Заполнить экран. Края изображения будут обрезаны" else "Показать изображение целиком"
        pictureControl.isSelected = pictureMode == TvPictureMode.FILL
        UiControls.buttonIcon(pictureControl, if (pictureMode == TvPictureMode.FIT) R.drawable.ui_maximize_2 else R.drawable.ui_minimize_2)
        updateViewport()
    }

    // The content gives up 56 dp for the bar only in FIT with the panel shown. In FILL it extends
    // under the bar. Layout params are reassigned only when the margin changes.
    private fun updateViewport() {
        val controlHeight = if (panelVisible && effectivePictureMode() == TvPictureMode.FIT) dp(56) else 0
        listOf(image, video, audioCard).forEach { child ->
            (child.layoutParams as LayoutParams).let { if (it.bottomMargin != controlHeight) { it.bottomMargin = controlHeight; child.layoutParams = it } }
        }
        requestLayout()
    }

    // Centres each visible content view in the area above the bar and clips any overflow. With a
    // 1000 px area and a 1080 px child, childTop is -40 and the clip keeps rows 40 to 1040.
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val contentRight = width - paddingRight
        val panelHeight = if (panelVisible && effectivePictureMode() == TvPictureMode.FIT) dp(56) else 0
        val contentBottom = (height - paddingBottom - panelHeight).coerceAtLeast(paddingTop)
        listOf(image, video, audioCard).forEach { child ->
            if (child.visibility == GONE) return@forEach
            val childLeft = paddingLeft + ((contentRight - paddingLeft - child.measuredWidth) / 2)
            val childTop = paddingTop + ((contentBottom - paddingTop - child.measuredHeight) / 2)
            child.layout(childLeft, childTop, childLeft + child.measuredWidth, childTop + child.measuredHeight)
            child.clipBounds = Rect(
                (paddingLeft - childLeft).coerceAtLeast(0),
                (paddingTop - childTop).coerceAtLeast(0),
                (contentRight - childLeft).coerceAtMost(child.measuredWidth),
                (contentBottom - childTop).coerceAtMost(child.measuredHeight),
            )
        }
    }

    // remember decides whether the current position is saved before teardown. The bar is shown
    // again so the next item starts with controls visible.
    fun clear(remember: Boolean = true) { if (remember) checkpoint(true); releaseFrame(); stopMusic(); currentId = ""; currentName = ""; playlistId = ""; playlistName = ""; entries = emptyList(); index = -1; playing = false; completed = false; playbackFailure = null; awaitingResume = false; pendingPosition = 0; photoDuration = 0; photoRemaining = 0; panel(true); mode = "idle"; applyPictureMode(); message = ""; visibility = GONE; updateState() }
    // Detaching from the window runs the same teardown, including the checkpoint.
    override fun onDetachedFromWindow() { clear(); super.onDetachedFromWindow() }

    // Exceptions from the callback are swallowed, so they never stop the action that follows.
    private fun notifyManualInteraction() { if (mode != "idle") runCatching { manualInteraction() } }
    private fun manual(block: () -> Unit) { notifyManualInteraction(); block() }

    // Media keys are handled only while a photo, video or audio is shown. Held keys act once,
    // except rewind and fast-forward, which keep seeking 10 s per repeat. Handled keys return true
    // even on ignored repeats.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (mode !in setOf("photo", "video", "audio")) return super.onKeyDown(keyCode, event)
        val action: (() -> Unit)? = when (keyCode) {
            KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { { if (playing) pause() else play() } }
            KeyEvent.KEYCODE_MEDIA_PLAY -> ::play
            KeyEvent.KEYCODE_MEDIA_PAUSE -> ::pause
            KeyEvent.KEYCODE_MEDIA_NEXT -> ::next
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> ::previous
            KeyEvent.KEYCODE_MEDIA_REWIND -> { { seek(-10) } }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> { { seek(10) } }
            KeyEvent.KEYCODE_MEDIA_STOP -> { { clear(); leave() } }
            else -> null
        }
        if (action == null) return super.onKeyDown(keyCode, event)
        if (event.repeatCount == 0 || keyCode in setOf(KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)) manual(action)
        return true
    }

    // Resets every music field along with the player, so a later syncMusic starts from nothing
    // loaded.
    private fun stopMusic() { music.stop(); musicMediaId = ""; musicLoadedId = ""; musicName = ""; musicWarning = ""; musicVolume = ContentAudio.DEFAULT_MUSIC_VOLUME }
    // Reads the playlist from the library on each call, so edits to its music or volume take
    // effect while playing. A missing or non-audio track leaves the photos running silently with a
    // warning.
    private fun syncMusic() {
        if (playlistId.isEmpty()) return
        val playlist = library.playlist(playlistId); val mediaId = playlist?.optString("musicMediaId").orEmpty(); musicVolume = playlist?.optInt("musicVolume", ContentAudio.DEFAULT_MUSIC_VOLUME) ?: ContentAudio.DEFAULT_MUSIC_VOLUME
        if (mediaId.isEmpty()) {
            if (musicLoadedId.isNotEmpty()) { music.stop(); musicLoadedId = ""; musicName = "" }
            if (playlist?.optBoolean("musicMissing") == true) musicWarning = "Музыкальный файл удалён. Фотографии продолжатся без музыки."
            else if (musicMediaId.isNotEmpty()) musicWarning = "Музыкальный файл удалён или убран. Фотографии продолжатся без музыки."
            musicMediaId = ""; return
        }
        musicMediaId = mediaId
        val item = library.item(mediaId)
        if (item == null || item.optString("mime") !in ContentWire.audioTypes) {
            music.stop(); musicLoadedId = ""; musicName = ""
            musicWarning = "Музыкальный файл недоступен. Фотографии продолжатся без музыки."; return
        }
        musicName = item.getString("name")
        // Whether the music should sound now is decided by ContentAudio.backgroundAllowed from the
        // current mode, play state, pending resume choice and failure.
        val shouldPlay = ContentAudio.backgroundAllowed(mode, playing, awaitingResume, playbackFailure != null)
        // The music reloads from 0 only when the track id changes. Otherwise only volume and play
        // state are updated, so the music keeps its position across entries.
        if (musicLoadedId != mediaId) {
            musicLoadedId = mediaId; musicWarning = ""; music.load(library.mediaFile(mediaId), loop = true, volumePercent = musicVolume, positionMs = 0L, start = shouldPlay)
        } else { music.setVolume(musicVolume); music.setPlaying(shouldPlay) }
    }
}
