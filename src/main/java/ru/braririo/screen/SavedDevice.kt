package ru.braririo.screen

/** A paired television or phone: its identity, shown name, network host and Bluetooth address. */
data class SavedDevice(val id: String, val name: String, val host: String = "", val bluetooth: String = "")
