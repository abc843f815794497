/*
 * Holds one gamepad profile, covering on-screen size, stick sensitivity, dead zone, button
 * remapping and per-orientation control positions, with a default for every field. Held physical
 * buttons are turned into an output bitmask through the remapping table. validate checks every
 * field against fixed ranges and returns the same instance, so it can be chained straight after
 * construction. The companion object lists the source and target buttons and the control ids that
 * position keys are built from, and gives display titles for single buttons.
 */
package ru.braririo.screen

data class GamepadProfile(
    val id: String = DEFAULT_ID,
    val name: String = "Стандартный",
    val size: Float = 1f,
    val sensitivity: Float = 1f,
    val deadZone: Float = 0.12f,
    val mappings: Map<Int, Int> = emptyMap(),
    val positions: Map<String, GamepadPosition> = emptyMap(),
) {
    /**
     * A source with no entry passes through unchanged, while a source mapped to 0 adds no bits.
     */
    fun mappedButton(source: Int): Int = mappings[source] ?: source
    /**
     * ORs the mapped values together, so two sources mapped to one target set its bits once; an
     * empty set gives 0.
     */
    fun mappedButtons(heldSources: Set<Int>): Int = heldSources.fold(0) { mask, source -> mask or mappedButton(source) }

    fun validate(): GamepadProfile {
        require(id.matches(Regex("[A-Za-z0-9_-]{1,64}")))
        require(name.isNotBlank() && name == name.trim() && name.length <= 60 && name.none { it.isISOControl() })
        require(size.isFinite() && size in .8f..1.4f)
        require(sensitivity.isFinite() && sensitivity in .5f..2f)
        require(deadZone.isFinite() && deadZone in 0f..0.4f)
        // A target of 0 disables a source, and MODE may appear only as a target.
        require(mappings.keys.all { it in SOURCE_BUTTONS } && mappings.values.all { it == 0 || it in TARGET_BUTTONS })
        // At most one portrait and one landscape position per control: 18 ids × 2 = 36.
        require(positions.size <= CONTROL_IDS.size * 2)
        require(positions.keys.all { it.startsWith("portrait:") || it.startsWith("landscape:") })
        // Position keys come from positionKey; for example "landscape:left-stick" leaves
        // "left-stick", which must be a known control id.
        require(positions.keys.all { it.substringAfter(':') in CONTROL_IDS })
        require(positions.values.all { it.x.isFinite() && it.y.isFinite() && it.x in 0f..1f && it.y in 0f..1f })
        return this
    }

    companion object {
        const val DEFAULT_ID = "default"
        const val MAX_PROFILES = 20
        val DEFAULT = GamepadProfile()

        // ×, ○, □, △, L1, L2, R1, R2, Share, Options, L3, R3; Home (4096) is only a mapping target.
        val SOURCE_BUTTONS = listOf(GamepadButtons.A, GamepadButtons.B, GamepadButtons.X, GamepadButtons.Y, GamepadButtons.L1, GamepadButtons.L2, GamepadButtons.R1, GamepadButtons.R2, GamepadButtons.SELECT, GamepadButtons.START, GamepadButtons.L3, GamepadButtons.R3)
        val TARGET_BUTTONS = SOURCE_BUTTONS + GamepadButtons.MODE
        val CONTROL_IDS = SOURCE_BUTTONS.map { "button-$it" } + listOf("left-stick", "right-stick", "up", "right", "down", "left")

        /**
         * For example, positionKey(true, "up") gives "landscape:up".
         */
        fun positionKey(wide: Boolean, controlId: String) = "${if (wide) "landscape" else "portrait"}:$controlId"

        /**
         * Accepts only 0 or a single known button value, so a combined mask such as A or B throws.
         */
        fun buttonTitle(mask: Int) = when (mask) {
            0 -> "Не используется"
            GamepadButtons.A -> "× / A"
            GamepadButtons.B -> "○ / B"
            GamepadButtons.X -> "□ / X"
            GamepadButtons.Y -> "△ / Y"
            GamepadButtons.L1 -> "L1"
            GamepadButtons.R1 -> "R1"
            GamepadButtons.L2 -> "L2"
            GamepadButtons.R2 -> "R2"
            GamepadButtons.SELECT -> "Share / Select"
            GamepadButtons.START -> "Options / Start"
            GamepadButtons.MODE -> "Home / Mode"
            GamepadButtons.L3 -> "L3"
            GamepadButtons.R3 -> "R3"
            else -> throw IllegalArgumentException("Unknown gamepad button")
        }
    }
}
