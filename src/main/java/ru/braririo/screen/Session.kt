/*
 * Mirrors the phone's screen, and its playback sound when allowed, to a saved TV. request() asks
 * for audio permission, then permitted() or request() itself asks for screen-capture consent, and
 * result() stores the consent and starts the Capture foreground service. The service runs send()
 * on its own thread: a TLS connection, a signed challenge, the TV's approval, then H.264 video
 * from a virtual display with optional audio and a feedback thread that tunes the bitrate. Every
 * loop checks live(), which stays true only while generation has not moved since its session
 * began, so stop() ends them all.
 */
package ru.braririo.screen

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.AudioTimestamp
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.security.cert.X509Certificate
import kotlin.concurrent.thread

/** The phone's screen session to a TV. */
object Session {
    /**
     * True from granted consent until stop(); volatile because it is read across threads.
     */
    @Volatile var running: Boolean = false
    /**
     * The device waiting for the user's consents; cleared by result() whatever the answer.
     */
    @Volatile var pending: SavedDevice? = null
    private const val REQUEST = 20
    private const val SOUND = 21
    /**
     * Callback from the latest request; Capture copies it at start, so a later request does not
     * redirect a running session's messages.
     */
    private var status: (String) -> Unit = {}
    /**
     * Held only from result() until the service takes it, then set to null.
     */
    private var consent: Intent? = null
    private var device: SavedDevice? = null
    // Each stop moves this on, so a session still winding down cannot end or feed a newer one.
    @Volatile private var generation = 0
    // The newest video time sent and how long its write took, read by the TV feedback.
    @Volatile private var sentPts = 0L
    @Volatile private var writeMs = 0L

    /**
     * Keeps the device and callback, then either asks for sound first or goes straight to screen
     * consent.
     */
    fun request(activity: Activity, device: SavedDevice, status: (String) -> Unit) {
        this.status = status
        pending = device
        // Sound is asked for before the screen, so the stream can carry the phone's playback.
        if (Build.VERSION.SDK_INT >= 29 && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), SOUND)
        else requestScreen(activity)
    }

    // Allowed or refused, the screen consent follows; refused, the stream goes without sound.
    fun permitted(activity: Activity, requestCode: Int): Boolean {
        // Returns false for other request codes so the caller can handle them; true means the code
        // was this one.
        if (requestCode != SOUND) return false
        if (pending != null) requestScreen(activity)
        return true
    }

    private fun requestScreen(activity: Activity) = activity.startActivityForResult(
        activity.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent(), REQUEST
    )

    /**
     * Returns true for its own code even when nothing is pending, so the caller treats the result
     * as handled.
     */
    fun result(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST) return false
        val chosen = pending ?: return true
        pending = null
        // A refusal leaves any earlier device and consent as they were and starts nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            status("Доступ к экрану не разрешён")
            return true
        }
        device = chosen; consent = data; running = true
        // Android hands out the capture only to a foreground service of the media projection type.
        activity.startForegroundService(Intent(activity, Capture::class.java))
        return true
    }

    /**
     * A session started at generation 3 compares against 3; stop() makes it 4, so that session's
     * live() turns false and its loops end.
     */
    fun stop() { running = false; generation++ }

    class Capture : Service() {
        override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            // Set by result() just before this service is started.
            val target = device!!
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                NotificationChannel(CHANNEL, "Показ экрана на ТВ", NotificationManager.IMPORTANCE_LOW)
            )
            startForeground(NOTIFICATION, Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification).setContentTitle("ВЕДРО · Экран на ТВ")
                .setContentText(target.name).setOngoing(true).build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            )
            // Uses the consent from result() once; it is cleared right after, so the same consent
            // is not used twice.
            val projection = getSystemService(MediaProjectionManager::class.java)!!
                .getMediaProjection(Activity.RESULT_OK, consent!!)
            // Copies the generation and callback this session belongs to, before anything can
            // change them.
            val mine = generation
            val say = status
            consent = null
            thread(name = "braririo-screen-send") {
                // The finally stops the session only if it is still the current one, so an ending
                // older session leaves a newer one running.
                try { send(this, projection, target, say) { generation == mine } }
                finally { if (generation == mine) stop(); projection.stop(); stopSelf(startId) }
            }
            // Not recreated if the process is killed, since the consent is already gone.
            return START_NOT_STICKY
        }

        override fun onBind(intent: Intent?): IBinder? = null
    }

    /**
     * Stage records how far the setup got, so a failure message can say where it stopped.
     */
    private fun send(service: Service, projection: MediaProjection, device: SavedDevice, status: (String) -> Unit, live: () -> Boolean) {
        var stage = ConnectionStage.CONNECT
        status("Подключение к «${device.name}»…")
        // A failed connection is reported with the connect stage and returns before anything else
        // is created.
        val socket = try {
            LocalTls.connect(device.host, device.id)
        } catch (error: Exception) { status(ConnectionErrors.message(error, stage)); return }
        var encoder: MediaCodec? = null
        var record: AudioRecord? = null
        try {
            val input = DataInputStream(BufferedInputStream(socket.inputStream))
            val output = DataOutputStream(BufferedOutputStream(socket.outputStream))
            // Phone name with control characters removed, at most 64 characters.
            val name = "${Build.MANUFACTURER} ${Build.MODEL}".filter { !it.isISOControl() }.take(64)
            // Handshake order: magic number, protocol version, then the name.
            output.writeInt(Wire.MAGIC); output.writeInt(Wire.VERSION); output.writeUTF(name); output.flush()
            // A 32-byte challenge from the TV, read in full.
            val challenge = ByteArray(32).also(input::readFully)
            // The signature covers the challenge, the fingerprint of the TV's certificate and the
            // sent name, combined by DeviceAuth.transcript.
            val pin = LocalTls.fingerprint(socket.session.peerCertificates.first() as X509Certificate)
            val key = DeviceIdentity.phone()
            DeviceAuth.writeBytes(output, key.public.encoded)
            DeviceAuth.writeBytes(output, DeviceAuth.sign(key.private, DeviceAuth.transcript(challenge, pin, name)))
            output.flush()
            // From here, errors are reported as happening while the TV is asked for approval.
            stage = ConnectionStage.TV_APPROVAL
            status("Подтвердите показ экрана на ТВ")
            // A false answer ends the session with a refusal message.
            if (!input.readBoolean()) { status("Телевизор не разрешил показ экрана"); return }
            input.readBoolean()
            // TV name, cleaned the same way as the phone name.
            val television = input.readUTF().filter { !it.isISOControl() }.take(64)

            val metrics = service.resources.displayMetrics
            val (width, height) = Wire.dimensions(metrics.widthPixels, metrics.heightPixels, 1920)
            // The first bitrate comes from AdaptiveBitrate; only the feedback thread changes it
            // later.
            val bitrate = AdaptiveBitrate()
            val codec = MediaCodec.createEncoderByType("video/avc").also { encoder = it }
            codec.configure(MediaFormat.createVideoFormat("video/avc", width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, bitrate.bitrate)
                setInteger(MediaFormat.KEY_FRAME_RATE, 30)
                // A key frame every 2 seconds, which is every 60 frames at 30 frames per second.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
            }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // The input surface must be created after configure and before start.
            val surface = codec.createInputSurface()
            codec.start()
            // If the projection is stopped from outside, the session ends, but only if it is still
            // current.
            projection.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() { if (live()) stop() }
            }, Handler(Looper.getMainLooper()))
            // The screen is mirrored at the encoder's size onto the encoder's input surface.
            val display = projection.createVirtualDisplay("braririo-screen", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null)
            // Sound is the phone's playback, captured only when the user allowed recording.
            if (Build.VERSION.SDK_INT >= 29 &&
                service.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                // If the recorder cannot be built or started, record stays null: the stream goes
                // without sound and CONFIG carries no audio flag.
                record = runCatching {
                    AudioRecord.Builder()
                        .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(Wire.RATE).setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build())
                        .setAudioPlaybackCaptureConfig(AudioPlaybackCaptureConfiguration.Builder(projection)
                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA).addMatchingUsage(AudioAttributes.USAGE_GAME)
                            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN).build())
                        .build().apply { startRecording() }
                }.getOrNull()
            }
            // Nothing is written after END.
            var ended = false
            // The video loop, audio thread and closing code all write here, so writes are
            // serialised on output.
            fun write(packet: Wire.Packet) = synchronized(output) { if (!ended) { ended = packet.type == Wire.END; Wire.write(output, packet) } }
            // Video and audio times both come from this one start point, so the TV can line them
            // up.
            val times = MediaTimes(System.nanoTime() / 1000)
            // These fields belong to the object, not the session, so each session resets them.
            sentPts = 0
            writeMs = 0
            // Reads until a read throws. For each feedback packet, backlog is sent time less
            // acknowledged time: sentPts 5,000,000 and packet pts 4,200,000 give 800 ms, and a
            // negative difference counts as 0.
            val feedback = thread(name = "braririo-screen-feedback") {
                runCatching {
                    while (true) {
                        val packet = Wire.read(input)
                        if (packet.type != Wire.FEEDBACK) continue
                        val before = bitrate.bitrate
                        val backlogMs = ((sentPts - packet.pts) / 1000).coerceAtLeast(0)
                        val rate = bitrate.sample(SystemClock.elapsedRealtime(), backlogMs, writeMs)
                        // The encoder is told only when the sampled rate differs from the current
                        // one.
                        if (rate != before) codec.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, rate) })
                    }
                }
                // The TV closed the stream.
                if (live()) stop()
            }
            status("Экран показывается на «$television»")
            val info = MediaCodec.BufferInfo()
            var lastWrite = SystemClock.elapsedRealtime()
            var configured = false
            // The 100 ms dequeue timeout means live() is checked at least that often, even with no
            // frames.
            while (live()) {
                val index = codec.dequeueOutputBuffer(info, 100_000)
                // The first format change carries csd-0 and csd-1, the AVC parameter sets, sent
                // once as CONFIG. Audio starts only afterwards, so no audio packet comes before
                // the config.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && !configured) {
                    val format = codec.outputFormat
                    val config = Wire.VideoConfig(width, height, bytes(format.getByteBuffer("csd-0")), bytes(format.getByteBuffer("csd-1")))
                    write(Wire.Packet(Wire.CONFIG, 0, if (record != null) Wire.HAS_AUDIO else 0, Wire.config(config)))
                    configured = true
                    record?.let { sound -> thread(name = "braririo-screen-audio") { audio(sound, times, live, ::write) } }
                } else if (index >= 0) {
                    // Buffers before CONFIG, empty ones and codec-config buffers are not sent as
                    // video.
                    if (configured && info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        val buffer = codec.getOutputBuffer(index)!!.apply { position(info.offset); limit(info.offset + info.size) }
                        // The write time and sent time are published for the feedback thread.
                        val pts = times.video(info.presentationTimeUs)
                        val started = SystemClock.elapsedRealtime()
                        write(Wire.Packet(Wire.VIDEO, pts, 0, bytes(buffer)))
                        lastWrite = SystemClock.elapsedRealtime()
                        writeMs = lastWrite - started
                        sentPts = pts
                    }
                    // Every dequeued buffer is given back, whether it was sent or not.
                    codec.releaseOutputBuffer(index, false)
                }
                // A still screen gives no frames; the ping keeps the TV's read timeout away.
                if (SystemClock.elapsedRealtime() - lastWrite >= 1000) {
                    write(Wire.Packet(Wire.PING, 0, 0, ByteArray(0)))
                    lastWrite = SystemClock.elapsedRealtime()
                }
            }
            // Stops feeding the encoder before the end packet is sent.
            display?.release()
            // The TV may have ended the stream already; then there is no one to tell.
            runCatching { write(Wire.Packet(Wire.END, 0, 0, ByteArray(0))) }
            // What the TV still sends is read and dropped until it closes, so the close resets no unread data.
            feedback.join(2000)
            status("Показ экрана завершён")
        } catch (error: Exception) {
            // Any failure after connecting is reported with the stage that was reached.
            status(ConnectionErrors.message(error, stage))
        } finally {
            // Closing the socket also ends the feedback thread's blocking read.
            runCatching { socket.close() }
            record?.let { runCatching { it.stop() }; it.release() }
            encoder?.let { runCatching { it.stop() }; it.release() }
        }
    }

    /**
     * One block is 48,000 / 50 = 960 frames of 2 channels and 2 bytes, 3,840 bytes. The loop ends
     * when live() turns false or a read returns nothing; any exception is caught by runCatching.
     */
    private fun audio(record: AudioRecord, times: MediaTimes, live: () -> Boolean, write: (Wire.Packet) -> Unit) = runCatching {
        // 20 ms blocks of 16-bit stereo at 48 kHz.
        val buffer = ByteArray(Wire.RATE / 50 * Wire.CHANNELS * 2)
        val stamp = AudioTimestamp()
        var frames = 0L
        while (live()) {
            val read = record.read(buffer, 0, buffer.size)
            if (read <= 0) break
            // When the recorder gives no timestamp, nulls go to MediaTimes, which then has only
            // the frame count and current time.
            val stamped = record.getTimestamp(stamp, AudioTimestamp.TIMEBASE_MONOTONIC) == AudioRecord.SUCCESS
            // Each frame is 4 bytes, so a full 3,840-byte read is 960 frames.
            val count = read / (2 * Wire.CHANNELS)
            val pts = times.audio(frames, count, System.nanoTime() / 1000,
                stamp.framePosition.takeIf { stamped }, (stamp.nanoTime / 1000).takeIf { stamped })
            frames += count
            // The buffer is reused, so only the bytes read are copied into the packet.
            write(Wire.Packet(Wire.AUDIO, pts, 0, buffer.copyOf(read)))
        }
        // Sound stopped while the picture goes on: the TV plays the rest without it.
        if (live()) write(Wire.Packet(Wire.NOTE, 0, Wire.AUDIO_ENDED, "Звук телефона недоступен".toByteArray()))
    }

    /**
     * Copies what remains in the buffer; a missing buffer gives an empty array.
     */
    private fun bytes(buffer: ByteBuffer?) = buffer?.let { ByteArray(it.remaining()).also(it::get) } ?: ByteArray(0)

    /**
     * Notification channel shared by every capture.
     */
    private const val CHANNEL = "screen-session"
    /**
     * Id of the ongoing notification that keeps the capture in the foreground.
     */
    private const val NOTIFICATION = 409
}
