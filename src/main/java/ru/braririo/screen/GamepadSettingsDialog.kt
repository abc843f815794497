package ru.braririo.screen

import android.app.AlertDialog
import android.content.Context

fun chooseGamepadButton(
    context: Context,
    source: Int,
    current: Int,
    chosen: (Int) -> Unit,
) {
    // Index 0 is prepended so the list also offers 0 alongside the real target buttons.
    val targets = listOf(0) + GamepadProfile.TARGET_BUTTONS
    AlertDialog.Builder(context)
        .setTitle(GamepadProfile.buttonTitle(source) + ": отправлять в игру")
        .setSingleChoiceItems(
            targets.map(GamepadProfile::buttonTitle).toTypedArray(),
            targets.indexOf(current),
        ) { dialog, which ->
            chosen(targets[which])
            // Picking an item applies it at once; no confirm button is needed.
            dialog.dismiss()
        }
        .setNegativeButton("Отмена", null)
        .showThemed()
}

class GamepadSettingsDialog(
    private val context: Context,
    private val profile: GamepadProfile,
    private val store: GamepadProfileStore,
    private val apply: (GamepadProfile) -> Unit,
    private val edit: (GamepadProfile) -> Unit,
) {
    fun show() {}
}
