/*
 * Persists the gamepad profile list as one encoded string under a single key in private shared
 * preferences. Every mutating method reads the whole list, changes a copy and writes it back with
 * a synchronous commit. Rule breaks surface as exceptions from require, check or first, thrown
 * before anything is written.
 */
package ru.braririo.screen

import android.content.Context
import java.util.UUID

class GamepadProfileStore(context: Context) {
    private val settings =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * When nothing is stored yet, the default list is encoded and then decoded, so both paths go
     * through the same decoder.
     */
    fun read(): GamepadProfiles =
        GamepadProfileCodec.decode(
            settings.getString(KEY, null)
                ?: GamepadProfileCodec.encode(GamepadProfiles()),
        )

    private fun write(value: GamepadProfiles) {
        // commit() blocks and reports success, so a false result throws and callers never treat an
        // unsaved change as saved.
        check(settings.edit().putString(KEY, GamepadProfileCodec.encode(value)).commit()) {
            "Не удалось сохранить профиль геймпада"
        }
    }

    fun save(profile: GamepadProfile) {
        profile.validate()
        val current = read()
        val index = current.profiles.indexOfFirst { it.id == profile.id }
        require(index >= 0) { "Профиль удалён. Выберите другой." }
        val updated = current.profiles.toMutableList().also { it[index] = profile }
        // Saving also makes the edited profile the active one.
        write(current.copy(profiles = updated, activeId = profile.id))
    }

    fun select(id: String): GamepadProfile {
        val current = read()
        // An unknown id throws here, before anything is written.
        val selected = current.profiles.first { it.id == id }
        write(current.copy(activeId = id))
        return selected
    }

    fun duplicate(profile: GamepadProfile, name: String): GamepadProfile {
        val current = read()
        check(current.profiles.size < GamepadProfile.MAX_PROFILES) {
            "Уже 20 профилей. Удалите ненужный."
        }
        val copy = profile.copy(id = UUID.randomUUID().toString(), name = name.trim()).validate()
        write(current.copy(profiles = current.profiles + copy, activeId = copy.id))
        return copy
    }

    fun remove(id: String): GamepadProfile {
        require(id != "default") { "Стандартный профиль нельзя удалить" }
        val current = read()
        val remaining = current.profiles.filterNot { it.id == id }
        // Removing the active profile falls back to the default one.
        val active = if (current.activeId == id) "default" else current.activeId
        write(GamepadProfiles(remaining, active))
        // Reads back what was stored. For example, [default, A, B] with A active becomes [default,
        // B] with default active.
        return read().active
    }

    companion object {
        const val PREFS = "gamepad-profiles-v1"
        const val KEY = "profiles"
    }
}
