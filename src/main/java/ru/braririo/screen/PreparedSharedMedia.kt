package ru.braririo.screen

/** A shared file copied into the app's storage, ready for the transfer queue. */
data class PreparedSharedMedia(val id: String, val name: String, val mime: String, val size: Long, val sha256: String)
