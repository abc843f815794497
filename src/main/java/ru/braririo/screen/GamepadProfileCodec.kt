/*
 * Turns a GamepadProfiles collection into a version-1 JSON string and back, using org.json. encode
 * validates the collection, then writes activeId and one object per profile, with mapping keys
 * written as decimal strings. decode first checks the size limit, the exact key sets, the version
 * and the counts. It then rebuilds and validates each profile and finally the whole collection.
 * Any parse error or failed check during decoding returns a fresh GamepadProfiles() instead of
 * throwing.
 */
package ru.braririo.screen

import org.json.JSONArray
import org.json.JSONObject

object GamepadProfileCodec {
    private val profileKeys = setOf("id", "name", "size", "sensitivity", "deadZone", "mappings", "positions")

    fun encode(value: GamepadProfiles): String {
        value.validate()
        return JSONObject()
            .put("version", 1)
            .put("activeId", value.activeId)
            .put("profiles", JSONArray(value.profiles.map { profile ->
                JSONObject()
                    .put("id", profile.id)
                    .put("name", profile.name)
                    .put("size", profile.size)
                    .put("sensitivity", profile.sensitivity)
                    .put("deadZone", profile.deadZone)
                    .put("mappings", JSONObject().also { mapping ->
                        profile.mappings.forEach { (source, target) -> mapping.put(source.toString(), target) }
                    })
                    .put("positions", JSONObject().also { positions ->
                        profile.positions.forEach { (key, position) ->
                            positions.put(key, JSONObject().put("x", position.x).put("y", position.y))
                        }
                    })
            }))
            .toString()
    }

    /**
     * runCatching catches JSONException, NumberFormatException and require or validate failures
     * alike, so one bad profile discards the whole input.
     */
    fun decode(raw: String): GamepadProfiles = runCatching {
        // The limit counts UTF-8 bytes, not characters, so Cyrillic names cost two bytes per
        // letter.
        require(raw.toByteArray(Charsets.UTF_8).size <= 128_000)
        val root = JSONObject(raw)
        // An extra or missing top-level key rejects the input.
        require(root.keys().asSequence().toSet() == setOf("version", "activeId", "profiles"))
        require(root.getInt("version") == 1)
        val array = root.getJSONArray("profiles")
        // Between 1 and 20 profiles are allowed, so an empty array fails.
        require(array.length() in 1..GamepadProfile.MAX_PROFILES)
        GamepadProfiles(
            activeId = root.getString("activeId"),
            profiles = (0 until array.length()).map { index ->
                val profileJson = array.getJSONObject(index)
                // Each profile must have exactly the seven keys that encode writes.
                require(profileJson.keys().asSequence().toSet() == profileKeys)
                val mappingJson = profileJson.getJSONObject("mappings")
                val positionJson = profileJson.getJSONObject("positions")
                // Counts are capped before the entries are parsed, at the same limits validate
                // enforces (12 mappings, 36 positions).
                require(mappingJson.length() <= GamepadProfile.SOURCE_BUTTONS.size)
                require(positionJson.length() <= GamepadProfile.CONTROL_IDS.size * 2)
                val mappings = mappingJson.keys().asSequence().associate { key ->
                    require(key == key.toInt().toString())
                    key.toInt() to mappingJson.getInt(key)
                }
                val positions = positionJson.keys().asSequence().associate { key ->
                    val position = positionJson.getJSONObject(key)
                    require(position.keys().asSequence().toSet() == setOf("x", "y"))
                    // Doubles are narrowed to Float here, and the 0..1 range is checked later by
                    // validate.
                    key to GamepadPosition(position.getDouble("x").toFloat(), position.getDouble("y").toFloat())
                }
                // Each profile is validated as soon as it is built, and the assembled collection
                // is validated again after the map.
                GamepadProfile(
                    id = profileJson.getString("id"),
                    name = profileJson.getString("name"),
                    size = profileJson.getDouble("size").toFloat(),
                    sensitivity = profileJson.getDouble("sensitivity").toFloat(),
                    deadZone = profileJson.getDouble("deadZone").toFloat(),
                    mappings = mappings,
                    positions = positions,
                ).validate()
            },
        ).validate()
    }.getOrDefault(GamepadProfiles())
}
