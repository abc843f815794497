// Stand-in for the phone's screen capture service (MediaProjection) and its hardware H.264 encoder
// fed through an input surface: the consent answer gives a projection, its virtual display puts a
// coded picture into the encoder about 30 times a second while it runs, and the encoder reports
// SPS/PPS in its output format and takes bitrate changes as real ones do; the audio policy service
// accepts the projection's playback-capture mix, and the device's playback gives that capture a tone
// in real time (HostApplication installs it).
package ru.braririo.screen.stubs

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.AudioManager
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.audiopolicy.AudioPolicy
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec

@Implements(MediaProjectionManager::class)
class ScreenCaptureManager {
    @Implementation
    protected fun getMediaProjection(resultCode: Int, resultData: Intent?): MediaProjection? =
        if (resultCode == Activity.RESULT_OK && resultData != null) MediaProjection(RuntimeEnvironment.getApplication(), null, null) else null
}

@Implements(MediaProjection::class)
class ScreenCaptureProjection {
    private var callback: MediaProjection.Callback? = null
    private var capture: Thread? = null
    @Volatile private var stopped = false

    @Implementation
    protected fun __constructor__(context: Context, impl: IMediaProjection?, displayManager: DisplayManager?) {}

    // The system's grant behind the projection: screen and playback sound may be captured.
    @Implementation
    protected fun getProjection(): IMediaProjection = object : IMediaProjection {
        override fun asBinder() = Binder()
        override fun start(callback: IMediaProjectionCallback?) {}
        override fun stop() {}
        override fun canProjectAudio() = true
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(callback: IMediaProjectionCallback?) {}
        override fun unregisterCallback(callback: IMediaProjectionCallback?) {}
        override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
        override fun getTaskId() = -1
        override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
        override fun setTaskId(id: Int) {}
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(id: Int) {}
    }

    @Implementation
    protected fun registerCallback(callback: MediaProjection.Callback, handler: Handler?) { this.callback = callback }

    @Implementation
    protected fun createVirtualDisplay(
        name: String, width: Int, height: Int, dpi: Int, flags: Int, surface: Surface?, callback: VirtualDisplay.Callback?, handler: Handler?,
    ): VirtualDisplay? {
        // Android 14 refuses capture to an app that registered no callback.
        checkNotNull(this.callback) { "Must register a callback before starting capture" }
        val codec = ScreenCaptureEncoder.inputs.remove(surface) ?: return null
        capture = thread(name = "stand-in-screen-capture") {
            var picture = 0
            while (!stopped) {
                val index = codec.dequeueInputBuffer(10_000)
                if (index >= 0) {
                    // One coded picture per frame time: an IDR slice every two seconds, P slices between.
                    val frame = byteArrayOf(0, 0, 0, 1, if (picture % 60 == 0) 0x65 else 0x41) + ByteArray(64) { picture.toByte() }
                    codec.getInputBuffer(index)!!.put(frame)
                    codec.queueInputBuffer(index, 0, frame.size, System.nanoTime() / 1000, 0)
                    picture++
                }
                Thread.sleep(33)
            }
        }
        // The result is always null here, while the real projection returns the VirtualDisplay it
        // made.
        return null
    }

    @Implementation
    protected fun stop() {
        stopped = true
        capture?.join()
        callback?.onStop()
    }
}

@Implements(MediaCodec::class)
class ScreenCaptureEncoder : ShadowMediaCodec() {
    @RealObject private lateinit var codec: MediaCodec
    private var surfaceInput = false
    @Volatile var bitrate = 0
        private set

    @Implementation
    protected fun createInputSurface(): Surface = Surface(SurfaceTexture(false)).also { inputs[it] = codec; surfaceInput = true; last = this }

    @Implementation
    override fun getOutputFormat(): MediaFormat = super.getOutputFormat().apply {
        if (surfaceInput) {
            setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0xC0.toByte(), 0x1F)))
            setByteBuffer("csd-1", ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1, 0x68, 0xCE.toByte(), 0x3C, 0x80.toByte())))
        }
    }

    @Implementation
    protected fun setParameters(params: Bundle) { bitrate = params.getInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate) }

    companion object {
        val inputs = ConcurrentHashMap<Surface, MediaCodec>()
        @Volatile var last: ScreenCaptureEncoder? = null
    }
}

@Implements(AudioManager::class)
class ScreenCaptureAudio : ShadowAudioManager() {
    companion object {
        @JvmStatic @Implementation
        fun registerAudioPolicyStatic(policy: AudioPolicy): Int {
            policy.setRegistration("screen-capture-${System.identityHashCode(policy)}")
            return AudioManager.SUCCESS
        }
    }
}

// The device's playback as the capture hears it: a 500 Hz tone of 16-bit stereo at 48 kHz.
object ScreenCaptureSound : ShadowAudioRecord.AudioRecordSource {
    override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
        // 192 bytes make a millisecond.
        Thread.sleep(size / 192L)
        for (i in 0 until size / 2) {
            val sample = if (i / 96 % 2 == 0) 4000 else -4000
            data[offset + 2 * i] = sample.toByte(); data[offset + 2 * i + 1] = (sample shr 8).toByte()
        }
        return size
    }
}
