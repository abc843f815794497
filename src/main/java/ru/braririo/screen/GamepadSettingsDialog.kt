/*
 * Builds the gamepad dialogs: a single-choice picker that maps a source button to a target, and a
 * profile menu. The menu's actions call the store and pass the resulting profile to apply. Store
 * calls run inside change, so any exception becomes a toast and apply is skipped.
 */
package ru.braririo.screen

import android.app.AlertDialog
import android.content.Context
import android.widget.EditText
import android.widget.Toast

fun chooseGamepadButton(
    context: Context,
    source: Int,
    current: Int,
    chosen: (Int) -> Unit,
) {
    // The extra 0 entry sits at index 0. A current value not in the list gives index -1, so no
    // item starts checked.
    val targets = listOf(0) + GamepadProfile.TARGET_BUTTONS
    AlertDialog.Builder(context)
        .setTitle(GamepadProfile.buttonTitle(source) + ": отправлять в игру")
        .setSingleChoiceItems(
            targets.map(GamepadProfile::buttonTitle).toTypedArray(),
            targets.indexOf(current),
        ) { dialog, which ->
            chosen(targets[which])
            // Single-choice items do not close the dialog by themselves.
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
    /** Profiles to pick from (the current one ticked), then the actions on the current profile. */
    fun show() {
        val profiles = store.read().profiles
        val actions = listOf("Изменить расположение", "Создать копию", "Переименовать", "Удалить профиль")
        AlertDialog.Builder(context)
            .setTitle("Профиль геймпада")
            .setItems((profiles.map { (if (it.id == profile.id) "✓ " else "") + it.name } + actions).toTypedArray()) { _, which ->
                when (which - profiles.size) {
                    // Layout editing goes to the edit callback and writes nothing to the store.
                    0 -> edit(profile)
                    1 -> name("Копия профиля", "${profile.name} (копия)") { store.duplicate(profile, it) }
                    // save makes the renamed profile active and throws if the profile was removed
                    // in the meantime.
                    2 -> name("Новое имя профиля", profile.name) { profile.copy(name = it.trim()).also(store::save) }
                    3 -> change { store.remove(profile.id) }
                    else -> change { store.select(profiles[which].id) }
                }
            }
            .setNegativeButton("Закрыть", null)
            .showThemed()
    }

    /**
     * The field text is passed to action untrimmed, and store errors surface through change.
     */
    private fun name(title: String, current: String, action: (String) -> GamepadProfile) {
        val field = EditText(context).apply { setText(current); setSingleLine() }
        AlertDialog.Builder(context)
            .setTitle(title)
            .setView(field)
            .setPositiveButton("Сохранить") { _, _ -> change { action(field.text.toString()) } }
            .setNegativeButton("Отмена", null)
            .showThemed()
    }

    // The store refuses what its rules forbid (the standard profile cannot be removed, at most 20
    // profiles, a valid name); the refusal is shown and the pad keeps its profile.
    private fun change(action: () -> GamepadProfile) {
        runCatching(action)
            .onSuccess(apply)
            .onFailure { Toast.makeText(context, it.message ?: "Не удалось сохранить профиль", Toast.LENGTH_LONG).show() }
    }
}
