/*
 * Checks an update manifest and a downloaded APK for the phone and TV builds, and reports every
 * failure by throwing. parse reads one role's release from the JSON, checks its schema, package,
 * numeric ranges, hash format, version text, notes and URL against the origin, and returns an
 * UpdateRelease. parsePair does the same for both roles. copyVerified streams the download to an
 * output while counting and hashing it, and verifyIdentity compares a release with the installed
 * app and with the APK's own package data and signers.
 */
package ru.braririo.screen

import org.json.JSONObject
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.net.URI
import java.security.MessageDigest

object UpdatePolicy {
    /**
     * Fixed path prefix that validateUrl requires at the start of the release URL's raw path.
     */
    const val ROOT = "/apps/braririo-screen/"
    /**
     * Upper bound of 64 MiB, applied to the declared size and to the bytes actually copied.
     */
    const val MAX_APK = 64L * 1024 * 1024
    /**
     * Limit in bytes of the manifest's UTF-8 encoding, checked before any JSON parsing.
     */
    const val MAX_MANIFEST = 64 * 1024

    /**
     * The package name is built from the role, for example "ru.braririo.screen.tv". One bad role
     * throws, so the caller gets both entries or none.
     */
    fun parsePair(
        json: String,
        origin: String,
    ): Map<String, UpdateRelease> =
        listOf("phone", "tv").associateWith { role ->
            parse(json, role, "ru.braririo.screen.$role", origin)
        }

    /**
     * Throws IllegalArgumentException unless the URL has the origin's scheme, host and port, no
     * user info, query or fragment, and a raw path of one file name ending in .apk under the
     * releases directory, e.g. /apps/braririo-screen/releases/app-1.2.apk.
     */
    fun validateUrl(
        value: String,
        origin: String,
    ) {
        val url = URI(value)
        val base = URI(origin)
        require(
            url.scheme == base.scheme &&
                url.host == base.host &&
                url.port == base.port &&
                url.userInfo == null &&
                url.fragment == null &&
                url.query == null &&
                url.rawPath.matches(
                    Regex(
                        "${ROOT}releases/[A-Za-z0-9][A-Za-z0-9._-]*\\.apk",
                    ),
                ),
        ) { "Недопустимый адрес обновления" }
    }

    fun parse(
        json: String,
        role: String,
        packageName: String,
        origin: String,
    ): UpdateRelease {
        require(json.toByteArray().size <= MAX_MANIFEST)
        val root = JSONObject(json)
        require(root.getInt("schema") == 1 && role in setOf("phone", "tv")) {
            "Неизвестный формат обновлений"
        }
        // Accepts only JSON numbers whose text is plain digits. So -5, 2.5 and the string "12" are
        // all rejected.
        fun whole(
            obj: JSONObject,
            name: String,
        ): Long {
            val value = obj.get(name)
            require(
                value is Number && value.toString().matches(Regex("[0-9]+")),
            ) { "Неверное поле $name" }
            return value.toString().toLong()
        }
        val value = root.getJSONObject("releases").getJSONObject(role)
        // minSdk is kept as a Long for the range check. Converted with toInt, 4294967322 would
        // wrap to 26 and pass a check on the Int.
        val minSdk = whole(value, "minSdk")
        val release =
            UpdateRelease(
                packageName = value.getString("packageName"),
                versionCode = whole(value, "versionCode"),
                versionName = value.getString("versionName"),
                minSdk = minSdk.toInt(),
                size = whole(value, "size"),
                sha256 = value.getString("sha256").lowercase(),
                url = value.getString("url"),
                notes = value.getString("notes"),
            )
        // versionCode is limited to the Int range, even though it is stored as a Long.
        require(
            release.packageName == packageName &&
                release.versionCode in 1L..Int.MAX_VALUE,
        ) { "Обновление для другого приложения" }
        require(
            minSdk in 26L..100L &&
                release.size in 1L..MAX_APK &&
                release.sha256.matches(Regex("[a-f0-9]{64}")),
        ) { "Неверные параметры APK" }
        // The version name must start with a digit and have at most 40 characters. Notes may use
        // newline, CR and tab, but no other control characters.
        require(
            release.versionName.matches(
                Regex("[0-9][A-Za-z0-9._+-]{0,39}"),
            ) &&
                release.notes.length <= 4000 &&
                release.notes.none {
                    Character.isISOControl(it) &&
                        it != '\n' &&
                        it != '\r' &&
                        it != '\t'
                },
        ) { "Неверное описание версии" }
        validateUrl(release.url, origin)
        return release
    }

    /**
     * The release must be strictly newer than the installed version. The SDK values must agree and
     * fit the device. An empty installed signer set fails even if the APK's set is also empty.
     */
    fun verifyIdentity(
        release: UpdateRelease,
        installedCode: Long,
        sdk: Int,
        apkPackage: String,
        apkCode: Long,
        apkName: String?,
        apkMinSdk: Int,
        installedSigners: Set<String>,
        apkSigners: Set<String>,
    ) {
        require(release.versionCode > installedCode) {
            "Эта версия уже установлена или устарела"
        }
        require(release.minSdk <= sdk && apkMinSdk <= sdk && apkMinSdk == release.minSdk) {
            "Версия Android не поддерживается"
        }
        require(
            apkPackage == release.packageName &&
                apkCode == release.versionCode &&
                apkName == release.versionName,
        ) {
            "APK не соответствует описанию обновления"
        }
        require(
            installedSigners.isNotEmpty() &&
                installedSigners == apkSigners,
        ) {
            "Подпись APK отличается. Установка отменена"
        }
    }

    fun copyVerified(
        input: InputStream,
        output: OutputStream,
        release: UpdateRelease,
        cancelled: () -> Boolean,
        progress: (Long) -> Unit,
    ) {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(32 * 1024)
        var total = 0L
        // Cancellation is checked before each read, so a blocked read is not interrupted.
        while (!cancelled()) {
            val read = input.read(buffer)
            if (read < 0) {
                // End of stream: the file must match the declared size and hash
                require(
                    total == release.size &&
                        hex(digest.digest()) == release.sha256,
                ) { "Файл повреждён. Загрузите обновление заново" }
                return
            }
            // Zero-length reads are skipped and add nothing to the total or the hash.
            if (read == 0) continue
            total += read
            // Checked before writing, so a chunk that goes past the declared size is never
            // written.
            require(total <= release.size && total <= MAX_APK) {
                "Размер APK не совпадает"
            }
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
            progress(total)
        }
        // Reached only when cancelled() returns true.
        throw InterruptedIOException("Загрузка отменена")
    }

    /**
     * The mask turns a negative byte into 0..255, so -1 becomes "ff".
     */
    fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it.toInt() and 255) }
}
