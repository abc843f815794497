/*
 * Shows the published phone release next to the installed build and, when asked, downloads the
 * APK, checks it against the release and the installed app, and hands it to the system installer.
 * onCreate starts a background check through an UpdateClient and enables the download button only
 * when the published versionCode is higher than the installed one. download() then reuses the
 * stored release. Both worker threads post their result back with runOnUiThread and drop it once
 * the activity is destroyed. The client field lets the cancel button and onDestroy abort the
 * request in flight.
 */
package ru.braririo.screen

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import java.io.File
import kotlin.concurrent.thread

class UpdateActivity : ThemedActivity() {
    private lateinit var status: TextView
    private lateinit var downloadButton: Button
    /**
     * Set only by a successful check; download() returns at once while it is null.
     */
    private var release: UpdateRelease? = null
    /**
     * The client whose request is running, or null once its result has been posted, so a cancel
     * tap after that reaches no request.
     */
    private var client: UpdateClient? = null
    /**
     * Raised by the cancel button so a failure caused by cancel() is reported as cancelled, not as
     * a network error; each download resets it.
     */
    private var cancelled = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val page = PageLayout(this, "Обновление телефона") { finish() }
        setContentView(page.root)
        val published = page.label("Проверка опубликованной версии…")
        status = page.label("")
        downloadButton = page.action("Загрузить и установить", R.drawable.ui_download) { download() }
        downloadButton.isEnabled = false
        page.action("Отменить", R.drawable.ui_x) { cancelled = true; client?.cancel() }
        val worker = UpdateClient(applicationContext).also { client = it }
        // Read on the main thread before the check starts; for example, published 12 against
        // installed 11 offers the update, while 11 against 11 reports the current build.
        val installed = worker.currentCode()
        thread(name = "braririo-update-check") {
            // getValue throws when the manifest has no phone entry, so that case lands in
            // onFailure together with network errors.
            val result = runCatching { worker.checkPair().getValue("phone") }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                client = null
                result.onSuccess {
                    release = it
                    published.text = "Опубликовано: ${it.versionName} · сборка ${it.versionCode}\n${it.notes}"
                    status.text = if (it.versionCode > installed) "Доступна новая версия. Установлена сборка $installed."
                        else "Установлена актуальная версия: сборка $installed."
                    downloadButton.isEnabled = it.versionCode > installed
                }.onFailure {
                    // An IllegalArgumentException carries a message for the user, which is shown
                    // as is; any other failure gets the generic hint.
                    published.text = if (cancelled) "Проверка отменена" else (it as? IllegalArgumentException)?.message
                        ?: "Канал обновлений не проверен. Проверьте интернет и повторите."
                }
            }
        }
    }

    private fun download() {
        val item = release ?: return
        downloadButton.isEnabled = false
        cancelled = false
        val worker = UpdateClient(applicationContext).also { client = it }
        thread(name = "braririo-update-download") {
            val result = runCatching {
                // The name carries the versionCode, so a retry of the same release writes over the
                // same file in cache/updates.
                val file = File(File(cacheDir, "updates").apply { mkdirs() }, "phone-${item.versionCode}.apk")
                worker.download(item, file) { total ->
                    runOnUiThread { if (!isDestroyed) status.text = "Загрузка: ${total * 100 / item.size}%" }
                }
                // Runs on the worker thread before the file is offered, so an APK that fails the
                // identity check never reaches the installer.
                verify(item, file)
                file
            }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                client = null
                result.onSuccess { file ->
                    status.text = "APK проверен. Подтвердите установку в системном окне."
                    // The URI carries only the file name, and the read grant lets the installer
                    // open it through the update file provider.
                    startActivity(Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.parse("content://${BuildConfig.APPLICATION_ID}.updates/updates/${file.name}"),
                            "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }.onFailure {
                    status.text = if (cancelled) "Загрузка отменена" else (it as? IllegalArgumentException)?.message
                        ?: "Не удалось загрузить обновление. Проверьте интернет и повторите."
                    // Re-enabled so the user can retry the same release.
                    downloadButton.isEnabled = true
                }
            }
        }
    }

    // GET_SIGNATURES and versionCode keep one path down to API 26; both sides are read the same way.
    @Suppress("DEPRECATION")
    private fun verify(item: UpdateRelease, file: File) {
        // A file the package manager cannot parse yields null, which requireNotNull turns into an
        // IllegalArgumentException with a message the UI shows.
        val apk = requireNotNull(packageManager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES)) {
            "APK не соответствует описанию обновления"
        }
        val installed = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        // Signing certificates of both sides are compared as string sets, so their order and
        // duplicates do not matter.
        UpdatePolicy.verifyIdentity(item, installed.versionCode.toLong(), Build.VERSION.SDK_INT,
            apk.packageName, apk.versionCode.toLong(), apk.versionName, apk.applicationInfo!!.minSdkVersion,
            installed.signatures.orEmpty().mapTo(HashSet()) { it.toCharsString() },
            apk.signatures.orEmpty().mapTo(HashSet()) { it.toCharsString() })
    }

    override fun onDestroy() {
        // Aborts a running request so its thread ends; the result it posts later is dropped by the
        // isDestroyed checks.
        client?.cancel()
        super.onDestroy()
    }
}
