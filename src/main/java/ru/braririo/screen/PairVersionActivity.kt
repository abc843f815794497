/*
 * Shows the phone's own version, then checks the selected TV's version over the home network and
 * the published phone and TV releases from the update feed, and merges both into compatibility and
 * update-order advice. Each check runs on its own background thread and posts its result back to
 * the UI thread. A generation counter, shared by check and onStop, lets results from a superseded
 * or interrupted check be ignored. The fields tv and releases hold the current results, and
 * renderAdvice reads them again after each one arrives.
 */
package ru.braririo.screen

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import kotlin.collections.getValue
import kotlin.concurrent.thread

class PairVersionActivity : ThemedActivity() {
    private lateinit var television: TextView
    private lateinit var publication: TextView
    private lateinit var advice: TextView
    /**
     * Incremented by every check and by onStop. A background result is applied only while the
     * token captured at its start still equals this value.
     */
    private var generation = 0
    /**
     * Null until the current check's feed result arrives. check clears it, so advice never mixes
     * old and new results.
     */
    private var releases: Map<String, UpdateRelease>? = null
    /**
     * Non-null only while a check is in flight. Completion callbacks null it, which lets onStop
     * tell which check it interrupted.
     */
    private var tvClient: PairVersionClient? = null
    private var updateClient: UpdateClient? = null

    private var device: SavedDevice? = null
    private var tv: PairTvVersion? = null
    private var phoneName = ""
    private var phoneCode = 0L

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // versionName can be null, so a fixed fallback string is shown instead.
        phoneName = packageManager.getPackageInfo(packageName, 0).versionName ?: "1.1.0"
        phoneCode = UpdateClient(applicationContext).currentCode()
        val selectedId = intent.getStringExtra(EXTRA_TV_ID)
        // Stays null when the id extra is missing or matches no saved television.
        device = DeviceStore(this, "televisions").list().find { it.id == selectedId }
        // If the host extra fails Wire.localIpv4, the result is null and the stored host is kept.
        val fallbackHost = intent.getStringExtra(EXTRA_TV_HOST)
            ?.let { raw -> runCatching { Wire.localIpv4(raw) }.getOrNull() }
        // The elvis keeps a null device null, so a host extra without a matching saved TV is
        // ignored.
        if (fallbackHost != null) device = device?.copy(host = fallbackHost) ?: device
        val page = PageLayout(this, "Версии телефона и ТВ") { finish() }
        setContentView(page.root)
        page.label("Телефон: $phoneName · сборка $phoneCode · Android API ${Build.VERSION.SDK_INT}")
        television = page.label(device?.let { "${it.name}: версия не проверена" }
            ?: "Телевизор не выбран. Выберите сохранённый ТВ на главной.")
        publication = page.label("Канал обновлений ещё не проверен")
        advice = page.label("Проверка ТВ и проверка сервера обновлений выполняются отдельно.")
        page.action("Проверить версии пары", R.drawable.ui_refresh_cw) { check() }
        page.action("Обновление этого телефона", R.drawable.ui_download) {
            startActivity(Intent(this, UpdateActivity::class.java))
        }
        page.action("Как обновить телевизор", R.drawable.ui_monitor) {
            showThemed(AlertDialog.Builder(this)
                .setTitle("Обновление на ТВ")
                .setMessage("Откройте ВЕДРО Экран на телевизоре → обновления → «Проверить обновления». " +
                        "Скачивание и установку подтвердите на самом ТВ. Можно также скачать APK для ТВ " +
                        "и установить поверх прежней версии с флешки. Не удаляйте приложение.")
                .setPositiveButton("Понятно", null)
                .setNeutralButton("Страница скачивания") {_, _ ->
                    runCatching {
                        startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://apps.example/screen/")))
                    }
                })
        }
        page.label("Проверка выбранного ТВ использует домашнюю сеть и сохранённый ключ. " +
                "При необходимости подтвердите запрос на ТВ. Она ничего не воспроизводит и не устанавливает.")
        // A check starts as soon as the screen opens.
        check()
    }

    private fun check() {
        // Cancels any earlier clients before new ones replace them.
        tvClient?.cancel(); updateClient?.cancel()
        // Results of an earlier check are dropped once the generation moves on.
        val token = ++generation
        tv = null; releases = null
        // The generation has already moved on and the results are cleared, so any older in-flight
        // results are dropped even though nothing new starts here.
        if (Session.running || Session.pending != null) {
            advice.text = "Сначала остановите передачу экрана, затем проверьте версии пары."
            return
        }
        val selected = device
        television.text = selected?.let { "${it.name}: проверка… Подтвердите запрос на ТВ, если он появится." }
            ?: "ТВ не выбран: его версия не проверяется."
        publication.text = "Проверка опубликованных версий телефона и ТВ…"
        renderAdvice()
        // The feed check starts even when no TV is selected.
        val client = UpdateClient(applicationContext).also { updateClient = it }
        thread(name = "braririo-pair-feed") {
            val result = runCatching { client.checkPair() }
            runOnUiThread {
                if (token != generation || isDestroyed) return@runOnUiThread
                updateClient = null
                result.onSuccess { latest ->
                    releases = latest
                    // Expects the map to hold both the "phone" and "tv" keys.
                    publication.text = "Опубликовано: телефон ${latest.getValue("phone").versionName} · " +
                        "ТВ ${latest.getValue("tv").versionName}"
                }
                result.onFailure {
                    publication.text = "Канал обновлений не проверен. Проверьте интернет и повторите. " +
                        "Результат проверки ТВ показан отдельно."
                }
                renderAdvice()
            }
        }
        // With no TV selected, only the feed check runs and tv stays null.
        val targetTv = selected ?: return
        val versionClient = PairVersionClient(applicationContext).also { tvClient = it }
        thread(name = "braririo-pair-tv") {
            val result = runCatching { versionClient.check(targetTv) }
            runOnUiThread {
                if (token != generation || isDestroyed) return@runOnUiThread
                tvClient = null
                result.onSuccess { version ->
                    tv = version
                    // The build part is optional. For example, name "2.0" with code 42 gives "2.0
                    // · сборка 42", and a null code gives just "2.0".
                    television.text = "${targetTv.name}: ${version.name}" +
                        (version.code?.let { " · сборка $it" } ?: "") +
                        "\nТВ ответил; сохранённый ключ проверен."
                }
                result.onFailure {
                    television.text = "${targetTv.name}: версия не проверена. Откройте ВЕДРО на ТВ в общей " +
                        "сети и подтвердите запрос, если он появился. Проверьте выбранный ТВ и его адрес. " +
                        "Это не ошибка сервера обновлений."
                }
                renderAdvice()
            }
        }
    }

    private fun renderAdvice() {
        // The compatibility text is always shown, even when tv is null. The update order is
        // appended only once releases are known.
        advice.text = PairVersionPolicy.compatibility(phoneName, tv)
        releases?.let {
            advice.append("\n\n" + PairVersionPolicy.updateOrder(
                phoneCode, Build.VERSION.SDK_INT, tv, it))
        }
    }

    /**
     * The interruption text is shown only for checks still in flight. Bumping generation discards
     * callbacks that arrive after the stop. onCreate does not run again on restart, so the user
     * must press the button to check again.
     */
    override fun onStop() {
        if (tvClient != null) television.text =
            "Проверка ТВ прервана. Нажмите «Проверить версии пары», чтобы повторить."
        if (updateClient != null) publication.text =
            "Проверка канала обновлений прервана. Нажмите «Проверить версии пары», чтобы повторить."
        generation++
        tvClient?.cancel(); updateClient?.cancel()
        tvClient = null; updateClient = null
        super.onStop()
    }

    companion object {
        /**
         * Read in onCreate to pick the saved TV and an optional host override.
         */
        const val EXTRA_TV_ID = "ru.braririo.screen.SELECTED_TV_ID"
        const val EXTRA_TV_HOST = "ru.braririo.screen.SELECTED_TV_HOST"
    }
}
