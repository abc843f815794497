package ru.braririo.screen

import org.json.JSONArray
import org.json.JSONObject

object PairVersionPolicy {
    /**
     * Matches the whole string: three dot-separated groups of one to four digits, so "1.2" and
     * "1.2.3-beta" are rejected and each group fits in an Int for compareVersions.
     */
    private val version = Regex("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")
    /**
     * A TV must report every one of these capabilities before supportsLibrary returns true.
     */
    private val libraryFeatures = setOf("library", "playlists", "resumable-upload")

    /**
     * Any out-of-range or malformed field throws, from require or from org.json, instead of
     * returning a partly filled result.
     */
    fun parseStatus(json: String): PairTvVersion {
        // The limit counts UTF-8 bytes, not characters, so Cyrillic text uses up two bytes per
        // letter.
        require(json.toByteArray(Charsets.UTF_8).size <= 24_000) { "Ответ ТВ слишком большой" }
        val root = JSONObject(json)
        val name = root.getString("version")
        require(name.length <= 40 && version.matches(name)) { "Неизвестная версия ТВ" }
        // Returns null when the key is absent. A present value must be a plain non-negative
        // integer within min..max, so a negative value fails the digit check, and so does a value
        // org.json reads as a Double, such as 2.0 printing as "2.0".
        fun number(key: String, min: Long, max: Long): Long? {
            if (!root.has(key)) return null
            val value = root.get(key)
            require(value is Number && value.toString().matches(Regex("[0-9]+"))) { "Некорректный ответ ТВ" }
            return value.toString().toLong().also { require(it in min..max) }
        }
        // A missing contentProtocol becomes 0, and supportsBasic accepts only 1.
        val protocol = number("contentProtocol", 1, 100)?.toInt() ?: 0
        // A missing capabilities array counts as empty, and duplicate entries collapse into one
        // set element.
        val capabilityArray = if (root.has("capabilities")) root.getJSONArray("capabilities") else JSONArray()
        require(capabilityArray.length() <= 32)
        val capabilities = buildSet {
            for (index in 0 until capabilityArray.length()) {
                val capability = capabilityArray.getString(index)
                require(capability.matches(Regex("[a-z0-9-]{1,40}")))
                add(capability)
            }
        }
        return PairTvVersion(
            name,
            number("versionCode", 1, Int.MAX_VALUE.toLong()),
            number("androidApi", 26, 100)?.toInt(),
            protocol,
            capabilities
        )
    }

    /** Вернёт -1/0/1; null, если хотя бы одна сторона не подходит под формат версии */
    fun compareVersions(first: String, second: String): Int? {
        if (!version.matches(first) || !version.matches(second)) return null
        val left = first.split('.').map(String::toInt)
        val right = second.split('.').map(String::toInt)
        // Parts are compared as numbers, so "0.10.0" is newer than "0.9.0".
        for (index in 0..2) {
            if (left[index] != right[index]) return left[index].compareTo(right[index])
        }
        return 0
    }

    fun supportsBasic(tv: PairTvVersion): Boolean =
        tv.contentProtocol == 1 && (compareVersions(tv.name, "0.6.0") ?: -1) >= 0

    fun supportsLibrary(tv: PairTvVersion): Boolean =
        supportsBasic(tv) && (compareVersions(tv.name, "0.8.0") ?: -1) >= 0 &&
            tv.capabilities.containsAll(libraryFeatures)

    /**
     * Checks run in order and the first failing one picks the message. For example, a TV at 0.7.0
     * with protocol 1 and a phone at 0.8.0 get the "update TV to 0.8.0" text.
     */
    fun compatibility(phoneName: String, tv: PairTvVersion?): String {
        if (tv == null) return "Совместимость не проверена: нет подтверждённого ответа выбранного ТВ."
        if (!supportsBasic(tv)) return "Совместимость не подтверждена. Для фото, видео и холста нужны обе версии не ниже 0.6.0 и поддержка обмена контентом."
        if ((compareVersions(phoneName, "0.6.0") ?: -1) < 0) return "Сначала обновите телефон: для фото, видео и холста нужна версия 0.6.0 или новее."
        if (!supportsLibrary(tv)) return "Фото, видео и холст поддерживаются. Для медиатеки, плейлистов и продолжения загрузок сначала обновите ТВ до 0.8.0 или новее."
        if ((compareVersions(phoneName, "0.8.0") ?: -1) < 0) return "ТВ готов к медиатеке и плейлистам. Обновите телефон до 0.8.0 или новее."
        return "Версии поддерживают фото, видео, медиатеку и плейлисты. Воспроизведение отдельных форматов зависит от ТВ."
    }

    fun tvNeedsUpdate(tv: PairTvVersion, release: UpdateRelease): Boolean? =
        tv.code?.let { release.versionCode > it } ?: compareVersions(release.versionName, tv.name)?.let { it > 0 }

    fun updateOrder(
        phoneCode: Long,
        phoneApi: Int,
        tv: PairTvVersion?,
        releases: Map<String, UpdateRelease>
    ): String {
        // getValue throws NoSuchElementException if the "phone" or "tv" entry is missing.
        val phone = releases.getValue("phone")
        val tvRelease = releases.getValue("tv")
        val phoneNeedsUpdate = phone.versionCode > phoneCode
        if (tv == null) {
            return "Версия ТВ не проверена. Откройте ВЕДРО на выбранном ТВ в общей сети и повторите проверку. " +
                if (phoneNeedsUpdate) "Для телефона опубликована ${phone.versionName}; совместимость пары пока неизвестна."
                else "Более новой версии для телефона не опубликовано."
        }
        val tvNeedsUpdate = tvNeedsUpdate(tv, tvRelease)
        val tvApi = tv.api
        // The API block applies only when an update is needed and the TV reported its API level.
        if (tvNeedsUpdate == true && tvApi != null && tvRelease.minSdk > tvApi) {
            return "Обновление ТВ требует Android API ${tvRelease.minSdk}; на этом ТВ API $tvApi. Не устанавливайте неподходящий APK."
        }
        if (phoneNeedsUpdate && phone.minSdk > phoneApi) {
            return "Обновление телефона требует Android API ${phone.minSdk}; на телефоне API $phoneApi."
        }
        // Order matters here: with tvNeedsUpdate null and a phone update published, the phone
        // branch is chosen first.
        return when {
            tvNeedsUpdate == true && phoneNeedsUpdate ->
                "Сначала обновите ТВ до ${tvRelease.versionName}, затем телефон до ${phone.versionName}. Установку подтвердите на каждом устройстве."
            tvNeedsUpdate == true -> "Сначала обновите ТВ до ${tvRelease.versionName}. Более новой версии телефона не опубликовано."
            phoneNeedsUpdate -> "Обновите телефон до ${phone.versionName}. Затем проверьте версии пары снова."
            tvNeedsUpdate == null -> "Более новой версии телефона не опубликовано. Версию ТВ нельзя надёжно сравнить с опубликованной ${tvRelease.versionName}."
            // This branch is reached only when tvNeedsUpdate is false.
            !supportsLibrary(tv) -> "Более новых версий в канале обновлений нет. Расширенные функции станут доступны после совместимого обновления ТВ."
            else -> "Более новых версий для этой пары в канале обновлений нет."
        }
    }
}
