package ru.braririo.screen

import android.app.Activity
import android.app.AlertDialog
import java.io.Closeable
import org.json.JSONObject

class MainActivity : Activity() {
    var consentDialog: AlertDialog? = null

    fun executeContentCommand(command: JSONObject): JSONObject = JSONObject()
    fun requestPhone(name: String, answer: (Boolean, Boolean) -> Unit) {}
    fun requestNearbyComputer(name: String, code: String, answer: (Boolean, Boolean) -> Unit): Closeable = Closeable {}
    fun diagnosticSnapshot(): JSONObject = JSONObject()

    companion object {
        @JvmStatic fun buildTvInternetOptions(activity: MainActivity) {}
    }
}
