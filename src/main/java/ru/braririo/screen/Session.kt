package ru.braririo.screen

/** The phone's screen session to a TV. */
object Session {
    @Volatile var running: Boolean = false
    @Volatile var pending: Any? = null
}
