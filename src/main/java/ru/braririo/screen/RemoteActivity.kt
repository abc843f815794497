package ru.braririo.screen

import android.app.Activity

class RemoteActivity : Activity() {
    lateinit var pad: TouchpadView
    fun cancelInteraction() {}
}
