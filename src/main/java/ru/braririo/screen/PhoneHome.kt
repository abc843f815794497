package ru.braririo.screen

import android.content.Intent

internal class PhoneHome(private val activity: MainActivity) {
    fun build() {}
    fun result(requestCode: Int, resultCode: Int, data: Intent?) {}
    fun close() {}
}
