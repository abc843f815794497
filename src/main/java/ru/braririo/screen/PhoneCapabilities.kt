/*
 * Builds the fixed, ordered list of five capability rows (a title plus a Russian hint) that the
 * phone shows for the selected TV. It reads an optional status JSON and two Bluetooth flags. A
 * null status replaces the first two hints with a prompt to check the connection. The
 * "capabilities" array decides the media-library row. The "deviceSupport" object feeds the last
 * two rows through describeState.
 */
package ru.braririo.screen

import org.json.JSONObject

object PhoneCapabilities {
    data class Item(
        val title: String,
        val description: String
    )

    fun describe(
        status: JSONObject?,
        bluetoothLinked: Boolean,
        bluetoothConnected: Boolean
    ): List<Item> {
        /**
         * When status is null or has no "capabilities" array, hasLibrary is false, but the
         * null-status branch below is checked first anyway.
         */
        val capabilities = status?.optJSONArray("capabilities")
        val hasLibrary = capabilities != null && (0 until capabilities.length())
            .any { capabilities.optString(it) == "library" }
        /**
         * A null support object is passed on as is, so describeState returns its "not yet checked"
         * text for both rows.
         */
        val support = status?.optJSONObject("deviceSupport")
        return listOf(
            Item(
                title = "Фото и видео",
                description = when {
                    status == null -> "Нажмите «Проверить связь» для выбранного ТВ."
                    !hasLibrary -> "Для библиотеки обновите приложение на ТВ."
                    else -> "Библиотека доступна. Поддержка конкретного видео зависит от ТВ."
                }
            ),
            Item(
                title = "Экран телефона",
                description = if (status == null) {
                    "Сначала проверьте связь с ТВ."
                } else {
                    "Android на телефоне попросит разрешение перед каждым новым показом."
                }
            ),
            Item(
                title = "Пульт и игры",
                description = when {
                    // Connected is tested before linked, so when both flags are true only the
                    // connected message appears.
                    bluetoothConnected ->
                        "Bluetooth подключён. Поддержка мыши и игр зависит от ТВ."
                    bluetoothLinked ->
                        "Телевизор сохранён для Bluetooth. Подключите пульт."
                    else ->
                        "Для кнопок, мыши и игр свяжите телефон и ТВ по Bluetooth."
                }
            ),
            Item(
                title = "Экран телевизора через интернет",
                description = describeState(
                    support,
                    "tvScreen",
                    "Захват экрана разрешён в текущем сеансе.",
                    "Нужно отдельное разрешение показа экрана на телевизоре.",
                    "Показ экрана ТВ недоступен в этой прошивке."
                )
            ),
            Item(
                title = "Управление всем телевизором",
                description = describeState(
                    support,
                    "tvControl",
                    "Служба управления включена. Оператору всё равно нужно подтверждение на ТВ.",
                    "Включите службу ВЕДРО в специальных возможностях ТВ, если она доступна.",
                    "Служба управления недоступна в этой прошивке."
                )
            )
        )
    }

    /**
     * Maps one key of the support object to a text. A missing key makes optString give an empty
     * string, and that case, a null support object and any unknown value all fall to the default
     * text. Example: {"tvControl":"unsupported"} with key "tvControl" gives unsupportedText.
     */
    private fun describeState(
        support: JSONObject?,
        key: String,
        readyText: String,
        permissionText: String,
        unsupportedText: String
    ): String = when (support?.optString(key)) {
        "ready" -> readyText
        "permission-required" -> permissionText
        "unsupported" -> unsupportedText
        else -> "Возможность этой прошивки ещё не проверена."
    }
}
