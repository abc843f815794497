package ru.braririo.screen

import android.graphics.ImageFormat
import android.hardware.HardwareBuffer
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.Image
import android.media.ImageReader
import android.media.ImageWriter
import android.os.Build
import android.util.Log
import android.view.Surface
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Plays the stream's sound and, with sound, holds each decoded frame until the audio clock reaches
 * its time. Without sound the decoder draws straight onto the screen.
 */
class SyncedPlayback(private val surface: Surface, hasAudio: Boolean, private val failed: () -> Unit) {
    val withAudio: Boolean = hasAudio
    @Volatile var resets: Int = 0
        private set
    @Volatile private var closed = false
    @Volatile private var flush = false
    // Half a second of 16-bit stereo at 48 kHz may wait for the speaker; more means the TV fell
    // behind.
    private val budget = AudioQueueBudget(BYTES_PER_SECOND / 2)
    private val packets = LinkedBlockingQueue<Pair<Int, Wire.Packet>>()
    private var nextId = 0
    // Stream time at the end of the last written block and the frames written since the last
    // flush; the audio clock is that time less what the track has still to play.
    @Volatile private var writtenEndUs = -1L
    @Volatile private var writtenFrames = 0L
    private val track = if (!hasAudio) null else AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
        .setAudioFormat(AudioFormat.Builder().setSampleRate(Wire.RATE).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
        .setBufferSizeInBytes(BYTES_PER_SECOND / 5)
        .setTransferMode(AudioTrack.MODE_STREAM).build().apply { play() }
    // Decoded frames arrive here stamped with their stream time (VideoPlayback renders at pts).
    private val reader = if (!hasAudio) null else if (Build.VERSION.SDK_INT >= 29) {
        ImageReader.newInstance(1920, 1080, ImageFormat.PRIVATE, FRAMES, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE)
    } else ImageReader.newInstance(1920, 1080, ImageFormat.PRIVATE, FRAMES)
    private val writer = reader?.let { ImageWriter.newInstance(surface, FRAMES) }
    val inputSurface: Surface = reader?.surface ?: surface
    private val workers = if (!hasAudio) emptyList() else listOf(
        thread(name = "braririo-audio-play") { guard(::play) },
        thread(name = "braririo-video-sync") { guard(::present) },
    )

    fun audio(packet: Wire.Packet) {
        if (track == null || packet.data.isEmpty()) return
        val id = nextId++
        if (!budget.reserve(id, packet.data.size)) {
            // The queue is over budget: the queued sound is dropped and play restarts from this
            // packet.
            packets.clear(); budget.clear(); resets++; flush = true
            budget.reserve(id, packet.data.size)
        }
        packets.put(id to packet)
    }

    fun queuedMs(): Int = (budget.queuedBytes() * 1000L / BYTES_PER_SECOND).toInt()

    /**
     * -1 until a block is written after start or a flush. Example at 48 000 frames a second:
     * writtenEndUs 2 000 000 with 24 000 frames still unplayed gives 1 500 000.
     */
    private fun clockUs(): Long =
        if (writtenEndUs < 0) -1 else writtenEndUs - (writtenFrames - track!!.playbackHeadPosition) * 1_000_000L / Wire.RATE

    private fun play() {
        val track = track!!
        while (!closed) {
            val (id, packet) = packets.poll(20, TimeUnit.MILLISECONDS) ?: continue
            // The flush runs on this thread, between writes. It resets the clock to -1, so frames
            // wait for the new sound.
            if (flush) {
                flush = false
                track.pause(); track.flush(); track.play()
                writtenFrames = 0; writtenEndUs = -1
            }
            val written = track.write(packet.data, 0, packet.data.size)
            // Released only after write returns, so queuedMs still counts a packet while its write
            // is under way.
            budget.consumed(id)
            if (written < 0) throw IllegalStateException("AudioTrack write $written")
            // A frame is one 16-bit sample per channel, which is 2 * CHANNELS bytes.
            val frames = written / (2 * Wire.CHANNELS)
            writtenFrames += frames
            writtenEndUs = packet.pts + frames * 1_000_000L / Wire.RATE
        }
    }

    private fun present() {
        val held = ArrayDeque<Image>()
        try {
            while (!closed) {
                // One image stays free so the decoder can keep going while the others wait.
                if (held.size < FRAMES - 1) reader!!.acquireNextImage()?.let(held::addLast)
                val next = held.firstOrNull()
                // Image timestamps are nanoseconds and the clock is microseconds. While the clock
                // is -1, every frame waits.
                if (next != null && next.timestamp / 1000 <= clockUs()) writer!!.queueInputImage(held.removeFirst())
                else Thread.sleep(4)
            }
        } finally { held.forEach(Image::close) }
    }

    private fun guard(work: () -> Unit) {
        // close() interrupts the workers, which ends them quietly. Errors raised after close do
        // not report failure.
        try { work() } catch (_: InterruptedException) {
        } catch (error: Exception) {
            Log.w("BraririoScreen", "Synced playback: ${error.javaClass.simpleName}")
            if (!closed) failed()
        }
    }

    fun pause() { track?.pause() }

    fun close() {
        closed = true
        // Interrupt wakes poll and sleep. The bounded join lets the track and buffers be released
        // once the workers stop, or after a second.
        workers.forEach { it.interrupt(); it.join(1000) }
        track?.release(); writer?.close(); reader?.close()
        packets.clear(); budget.clear()
    }

    private companion object {
        /**
         * Two bytes per 16-bit sample.
         */
        const val BYTES_PER_SECOND = Wire.RATE * Wire.CHANNELS * 2
        const val FRAMES = 4
    }
}
