package ru.braririo.screen

import android.content.Context

class UpdateClient(private val context: Context) {
    fun currentCode(): Long = BuildConfig.VERSION_CODE.toLong()
    fun checkPair(): Map<String, UpdateRelease> = emptyMap()
    fun cancel() {}
}
