/*
 * Lists the selectable colour schemes. Each has a stored key, a display title, and light and dark
 * palettes built from ten hex strings. A stored key maps back to its scheme through parse.
 */
package ru.braririo.screen

internal enum class PalettePreference(
    val saved: String,
    val title: String,
    val light: AppearancePalette,
    val dark: AppearancePalette,
) {
    /**
     * Each entry passes ten values for the light palette first, then ten for the dark one.
     */
    CLASSIC("classic", "ВЕДРО", colors("FFFFFF", "FFFFFF", "1A272A", "4C6069", "087C75", "C2D2D5", "E8F2E0", "087C75", "FFFFFF", "EFBD8C"), colors("101B17", "182821", "EDF5EF", "B3C8BC", "9DE1C5", "587563", "284937", "2C5142", "EDF5EF", "EFBD8C")),
    MINT("mint", "Мята", colors("EAF8F1", "F5FFF9", "18392F", "4C6B5E", "166650", "92BFA7", "D5EDDF", "226E57", "FFFFFF", "8E4C12"), colors("0E2420", "15342B", "E8FFF3", "B1D3C1", "91E1B9", "54836B", "244A38", "285641", "E8FFF3", "F0C493")),
    SAND("sand", "Песок", colors("F5F0E5", "FFFBF4", "46392A", "71604B", "79501E", "C7B089", "EFE0C5", "86591F", "FFFFFF", "99521C"), colors("282119", "352C22", "FFF5E5", "D3BEA3", "E7C38C", "8B7353", "4B3927", "59432B", "FFF5E5", "FFD8A0")),
    FOREST("forest", "Лес", colors("EDF1E7", "FAFCF4", "273D29", "52664E", "355D3A", "A7BA98", "DBE7D1", "3C6541", "FFFFFF", "8A571F"), colors("17241A", "213427", "EFF8E8", "B8CDB0", "B1D394", "647F55", "314A34", "395639", "EFF8E8", "E6C292")),
    LAVENDER("lavender", "Лаванда", colors("F2EEF8", "FDFCFF", "382A4C", "685B7A", "6A4784", "B9A3CF", "E6DCF0", "714D8D", "FFFFFF", "8A511F"), colors("211B2C", "30273E", "F7EFFF", "CDBCDD", "D1A7F0", "866B9E", "453254", "533969", "F7EFFF", "EDC599"));

    fun colors(darkMode: Boolean): AppearancePalette = if (darkMode) dark else light

    companion object {
        /**
         * Searches entries in declaration order. A null or unknown key matches no entry and falls
         * back to CLASSIC, so a stale setting never makes parse fail.
         */
        fun parse(value: String?): PalettePreference =
            entries.firstOrNull { it.saved == value } ?: CLASSIC
    }
}
