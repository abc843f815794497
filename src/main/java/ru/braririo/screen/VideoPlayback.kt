/*
 * Decodes a stream of H.264 packets onto a Surface on its own worker thread. Callers hand packets
 * to submit, which caps the backlog by packet count and by total bytes. The worker polls the
 * queue, rebuilds the decoder on each CONFIG packet and feeds every other packet to it, rendering
 * output as it goes. frames and decodedPts let other threads watch progress, and close stops the
 * worker, which then releases the decoder.
 */
package ru.braririo.screen

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

class VideoPlayback(
    private val target: Surface,
    private val withAudio: Boolean,
    private val format: (Int, Int) -> Unit,
    private val failed: () -> Unit
) : AutoCloseable {
    @Volatile private var closed = false
    /**
     * Holds at most 24 packets, and submit fails as soon as offer finds it full.
     */
    private val queue = ArrayBlockingQueue<Wire.Packet>(24)
    /**
     * Bytes accepted by submit but not yet taken by the worker: submit adds, the worker subtracts
     * on take, so the backlog stays at or under 4 MiB.
     */
    private val queuedBytes = AtomicLong()
    val frames = AtomicLong()
    val decodedPts = AtomicLong()
    /**
     * The thread starts during construction, so the fields it uses must be declared above this
     * line to be initialised first.
     */
    private val worker = thread(
        name = "braririo-video-play"
    ) { runWorker() }

    private fun runWorker() {
        var codec: MediaCodec? = null
        val info = MediaCodec.BufferInfo()
        val deadlineMs = 2_000L
        try {
            while (!closed) {
                val packet = queue.poll(10, TimeUnit.MILLISECONDS)
                if (packet == null) {
                    // Output is still collected while no input arrives, so finished frames keep
                    // being shown.
                    codec?.let { drain(info, it, 0) }
                    continue
                }
                queuedBytes.addAndGet(-packet.data.size.toLong())
                if (packet.type == Wire.CONFIG) {
                    val config = Wire.parseConfig(packet.data)
                    // A new CONFIG replaces any running decoder, and format reports the new size
                    // before the replacement starts.
                    codec?.apply { runCatching { stop() }; runCatching { release() } }
                    codec = null
                    format(config.width, config.height)
                    val fmt = MediaFormat.createVideoFormat("video/avc", config.width, config.height).apply {
                        setByteBuffer("csd-0", ByteBuffer.wrap(config.csd0))
                        if (config.csd1.isNotEmpty()) setByteBuffer("csd-1", ByteBuffer.wrap(config.csd1))
                        setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2 * 1024 * 1024)
                        if (Build.VERSION.SDK_INT >= 30) setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                    }
                    val decoder = MediaCodec.createDecoderByType("video/avc")
                    codec = decoder
                    decoder.configure(fmt, target, null, 0)
                    decoder.start()
                } else {
                    // A data packet that arrives before any CONFIG ends playback through the catch
                    // below.
                    val live = codec ?: throw IOException("Нет параметров видео")
                    drain(info, live, 0)
                    var inputIndex = live.dequeueInputBuffer(10_000)
                    // Keep draining output while waiting for a free input buffer, up to the deadline
                    val deadline = SystemClock.elapsedRealtime() + deadlineMs
                    // Waits at most about 2 s in total, draining output between attempts so the
                    // decoder can free input buffers.
                    while (inputIndex < 0 && !closed && SystemClock.elapsedRealtime() < deadline) {
                        drain(info, live, 10_000)
                        inputIndex = live.dequeueInputBuffer(10_000)
                    }
                    if (closed) break
                    if (inputIndex < 0) throw IOException("Декодер не успевает; выберите 720p")
                    val input = live.getInputBuffer(inputIndex)!!
                    // An oversized packet throws IllegalArgumentException, which the generic catch
                    // turns into failed.
                    require(input.capacity() >= packet.data.size)
                    input.clear(); input.put(packet.data)
                    live.queueInputBuffer(inputIndex, 0, packet.data.size, packet.pts, 0)
                    drain(info, live, 0)
                }
            }
        } catch (e: InterruptedException) {
            // close sets closed before interrupting, so an interrupt caused by shutdown does not
            // call failed.
            if (!closed) failed()
        } catch (ex: Exception) {
            Log.w("BraririoScreen", "Video playback: ${ex.javaClass.simpleName}")
            if (!closed) failed()
        } finally {
            codec?.apply { runCatching { stop() }; runCatching { release() } }
        }
    }

    private fun drain(info: MediaCodec.BufferInfo, codec: MediaCodec, timeout: Long) {
        var outputIndex = codec.dequeueOutputBuffer(info, timeout)
        // A format change is skipped and the loop keeps dequeuing, while any other negative code,
        // such as try-again, ends it.
        while (outputIndex >= 0 || outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            if (outputIndex >= 0) {
                if (withAudio) {
                    // Render at the frame's presentation time (µs -> ns) to stay in sync with audio
                    codec.releaseOutputBuffer(outputIndex, info.presentationTimeUs * 1_000)
                } else {
                    // Without audio, frames are rendered as soon as they are decoded.
                    codec.releaseOutputBuffer(outputIndex, true)
                }
                // Microseconds of the most recently released frame.
                decodedPts.set(info.presentationTimeUs)
                frames.incrementAndGet()
            }
            outputIndex = codec.dequeueOutputBuffer(info, 0)
        }
    }

    @Throws(IOException::class)
    fun submit(packet: Wire.Packet) {
        val total = queuedBytes.addAndGet(packet.data.size.toLong())
        // With 3.9 MiB queued, a 200 KiB packet pushes the total past 4 MiB, so its bytes are
        // removed again and the call throws.
        if (closed || total > 4 * 1024 * 1024 || !queue.offer(packet)) {
            queuedBytes.addAndGet(-packet.data.size.toLong())
            throw IOException("Телевизор не успевает обрабатывать видео; выберите 720p")
        }
    }

    @Throws(InterruptedException::class)
    override fun close() {
        closed = true
        worker.interrupt()
        worker.join(2500)
        queue.clear()
    }
}
