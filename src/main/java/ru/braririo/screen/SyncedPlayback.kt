package ru.braririo.screen

import android.view.Surface

class SyncedPlayback(private val surface: Surface, hasAudio: Boolean, private val failed: () -> Unit) {
    val inputSurface: Surface get() = surface
    val withAudio: Boolean = hasAudio
    @Volatile var resets: Int = 0
        private set
    fun audio(packet: Wire.Packet) {}
    fun queuedMs(): Int = 0
    fun pause() {}
    fun close() {}
}
