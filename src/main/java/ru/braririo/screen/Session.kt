package ru.braririo.screen

import android.app.Activity
import android.content.Intent

/** The phone's screen session to a TV. */
object Session {
    @Volatile var running: Boolean = false
    @Volatile var pending: SavedDevice? = null

    fun request(activity: Activity, device: SavedDevice, status: (String) -> Unit) {}
    fun result(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean = false
    fun stop() {}
}
