package ru.braririo.screen

/** A phone-side favourite: what to play on which TV, and with which picture mode. */
data class FavoriteScene(
    val id: String,
    val deviceId: String,
    val kind: String,
    val targetId: String,
    val name: String,
    val pictureMode: String,
)
