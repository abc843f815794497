/*
 * Builds TV-side Android dialogs and views for four jobs: a two-step chooser that explains how a
 * phone or Windows PC connects, a collapsible panel that reports device support, a dialog that
 * saves a library file or playlist as a favorite scene, and a self-refreshing list of those
 * scenes. Showing the QR code, internet pairing, the support check and running a scene are all
 * done by lambdas the caller passes in. Saved scenes are stored through FavoriteScenes, and the
 * panel polls it every second while visible, rebuilding its rows only when the stored list has
 * changed.
 */
package ru.braririo.screen

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import org.json.JSONObject

object TvUi {
    /**
     * The first list gives index 0 for a phone and 1 for a Windows PC, and that index decides
     * which actions the second list offers.
     */
    fun connect(activity: Activity, qr: () -> Unit, internet: () -> Unit) {
        AlertDialog.Builder(activity).setTitle("Что подключаем?").setItems(arrayOf("Телефон", "Компьютер Windows")) { _, source ->
            val actions = if (source == 0) arrayOf("Фото и видео", "Экран телефона", "Пульт и клавиатура") else arrayOf("Файлы и плейлисты", "Экран компьютера")
            AlertDialog.Builder(activity).setTitle("Что хотите сделать?").setItems(actions) { _, action ->
                if (source == 0 && action == 2) {
                    showThemed(AlertDialog.Builder(activity)
                        .setTitle("Пульт телефона")
                        .setMessage("Откройте «Пульт» в ВЕДРО на телефоне. В настройках Bluetooth телевизора добавьте телефон как клавиатуру и мышь. Wi-Fi сам по себе не даёт управление другими приложениями. Для игр совместимость зависит от телевизора и игры.")
                        .setPositiveButton("Настройки Bluetooth") { _, _ ->
                            try { activity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) } catch (_: Exception) {
                                // If the firmware has no screen for ACTION_BLUETOOTH_SETTINGS,
                                // startActivity throws, and the user gets this hint instead of a
                                // crash.
                                Toast.makeText(activity, "Откройте настройки Bluetooth через меню телевизора", Toast.LENGTH_LONG).show()
                            }
                        }.setNegativeButton("Назад", null))
                    // Returns only from the click lambda, so the general instructions dialog below
                    // is never built for the phone remote.
                    return@setItems
                }
                // Shadows the index with the chosen label, so the later checks compare text: for
                // example, source 0 with index 1 gives "Экран телефона".
                val action = actions[action]
                val automatic = if (source == 0) "Подключите телефон и ТВ к одной домашней сети. Сканируйте QR-код в ВЕДРО на телефоне, выберите «$action» и подтвердите запрос здесь."
                    else "Подключите ПК и ТВ к одной домашней сети. В ВЕДРО на Windows выберите найденный телевизор, сравните цифровой код и нажмите «Да, подключить» на обоих устройствах."
                // Phone screen mirroring works only over the home network, so it gets its own
                // second paragraph instead of the internet instructions.
                val internetPath = if (source == 0 && action == "Экран телефона") {
                    "Экран телефона передаётся по домашней сети. Для передачи с ПК из другой сети используйте подключение через интернет."
                } else {
                    "Из другой сети или при VPN откройте подключение через интернет. На ТВ создайте код и подтвердите своё устройство; доступ можно остановить здесь."
                }
                val dialog = AlertDialog.Builder(activity).setTitle(action).setMessage("$automatic\n\n$internetPath").setNegativeButton("Назад", null)
                    .setPositiveButton(if (source == 0) "Увеличить QR" else "Понятно") { _, _ -> if (source == 0) qr() }
                // The internet button is added for every choice except phone screen mirroring, for
                // example for phone photos or for any PC action.
                if (source != 0 || action != "Экран телефона") dialog.setNeutralButton("Через интернет") { _, _ -> internet() }
                showThemed(dialog)
            }.setNegativeButton("Назад", null).let(::showThemed)
        }.setNegativeButton("Закрыть", null).let(::showThemed)
    }

    /**
     * The status line starts empty and is filled only when the check button is pressed, and each
     * press calls support() again for a fresh snapshot.
     */
    fun capabilities(activity: Activity, support: () -> JSONObject): View {
        val box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        fun label(text: String) = box.addView(TvHomeStyle.text(activity, text, 15f).apply { setPadding(0, 0, 0, 12) })
        label("Фото, видео и плейлисты — сохраняются и воспроизводятся внутри ВЕДРО.")
        label("Экран телефона и ПК — по домашней сети. ПК также подключается через интернет и VPN после подтверждения на ТВ.")
        label("Пульт телефона — настройте Bluetooth как клавиатуру и мышь. Совместимость игр зависит от ТВ и игры.")
        val status = TvHomeStyle.text(activity, "", 15f).apply { tag = "tv_device_support" }
        box.addView(status)
        // A missing key reads as an empty string and falls through to "not checked yet", as does
        // any unknown value.
        fun wording(json: JSONObject, key: String) = when (json.optString(key)) {
            "ready" -> "служба готова"
            "permission-required" -> "нужно включить разрешение"
            "unsupported" -> "недоступно в этой прошивке"
            else -> "пока не проверено"
        }
        fun render() {
            val json = support()
            // optString gives an empty string when there is no reason, so the status then ends
            // with a blank line.
            status.text = "Экран самого ТВ: ${wording(json, "tvScreen")}\nУправление другими приложениями: ${wording(json, "tvControl")}\n${json.optString("reason")}"
        }
        box.addView(TvHomeStyle.action(activity, "Проверить возможности", R.drawable.ui_refresh_cw) { render() })
        return UiControls.disclosure(activity, "Возможности телевизора", box)
    }
    /**
     * Converts dp to pixels, truncating the result: 20 at density 1.5 gives 30.
     */
    private fun Int.dp(activity: Activity) = (this * activity.resources.displayMetrics.density).toInt()

    fun saveFavorite(activity: Activity, item: JSONObject, playlist: Boolean) {
        val box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(20.dp(activity), 8.dp(activity), 20.dp(activity), 8.dp(activity)) }
        // getString throws if the item has no name, and this happens before the dialog is built.
        val name = EditText(activity).apply { hint = "Название сценария"; contentDescription = hint; isSingleLine = true; setText(item.getString("name")) }
        val fit = CheckBox(activity).apply { text = "Заполнить экран (края могут быть обрезаны)" }
        box.addView(name); box.addView(fit)
        box.addView(TvHomeStyle.text(activity, "Сценарий запоминает этот файл или плейлист и размер изображения. Запускается с начала только по нажатию.", 14f))
        // The positive button gets a null listener here and is replaced below, so a failed save
        // keeps the dialog open and shows the error on the name field.
        val dialog = AlertDialog.Builder(activity).setTitle("Добавить в избранное").setView(box).setNegativeButton("Назад", null).setPositiveButton("Сохранить", null).let(::showThemed)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            try {
                val library = ContentLibrary.get(activity)
                // Checks again at save time that the target still exists, because the library may
                // have changed while the dialog was open.
                val exists = if (playlist) library.playlist(item.getString("id")) != null else library.item(item.getString("id")) != null
                if (!exists) throw IllegalStateException("Материал уже удалён. Обновите библиотеку")
                // A checked box saves "fill", otherwise "fit", and the name is taken exactly as
                // typed.
                val stored = JSONObject().put("name", name.text.toString()).put("targetType", if (playlist) "playlist" else "media").put("targetId", item.getString("id")).put("pictureMode", if (fit.isChecked) "fill" else "fit")
                FavoriteScenes.get(activity).save(stored)
                dialog.dismiss()
                Toast.makeText(activity, "Сценарий сохранён во вкладке «Библиотека»", Toast.LENGTH_LONG).show()
            } catch (error: Exception) { name.error = error.message ?: "Не удалось сохранить сценарий" }
        }
    }

    /**
     * execute receives the command built from a scene and returns a JSON reply, and a reply
     * without "ok" counts as a failure.
     */
    class FavoritePanel(private val activity: Activity, private val execute: (JSONObject) -> JSONObject) : LinearLayout(activity) {
        /**
         * Holds the joined JSON text of the last rendered list, and refresh compares against it to
         * skip rebuilding rows that have not changed.
         */
        private var signature = ""
        init { orientation = VERTICAL; tag = "tv_favorite_scenes"; refresh() }
        private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
        fun refresh() {
            val scenes = FavoriteScenes.get(activity).list()
            val signature = scenes.joinToString { it.toString() }
            // The childCount check forces the first build: an empty list joins to "", which
            // already equals the initial signature, so without it the header and hint would never
            // appear.
            if (this.signature == signature && childCount > 0) return
            // Remembers the focused view's tag so that D-pad focus can return to the same scene
            // button, tagged by scene id, after the rows are rebuilt.
            val focusedTag = findFocus()?.tag
            this.signature = signature
            removeAllViews()
            addView(TvHomeStyle.text(activity, "Избранные сценарии", 18f, true).apply { setPadding(0, dp(8), 0, dp(8)) })
            if (scenes.isEmpty()) addView(TvHomeStyle.text(activity, "В библиотеке выберите ⋯ → «В избранное». Сохраните альбом или презентацию для запуска одним нажатием.", 14f))
            scenes.forEach { item ->
                val row = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
                row.addView(TvHomeStyle.action(activity, item.getString("name"), R.drawable.ui_play) {
                    val response = execute(FavoriteScenes.command(item))
                    // optBoolean defaults to false, so a reply without "ok" shows the message, or
                    // the default text when the reply has none.
                    if (!response.optBoolean("ok")) Toast.makeText(activity, response.optString("message", "Материал недоступен"), Toast.LENGTH_LONG).show()
                }.apply { tag = "tv_favorite_${item.getString("id")}"; contentDescription = "Запустить сценарий ${item.getString("name")}"; ellipsize = TextUtils.TruncateAt.END }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                row.addView(TvHomeStyle.action(activity, "⋯") {
                    // Removes only the scene record and then calls refresh at once, so the row
                    // disappears without waiting for the next tick.
                    AlertDialog.Builder(activity).setTitle(item.getString("name")).setMessage("Удалить только этот сценарий? Файлы и плейлист сохранятся.").setNegativeButton("Назад", null).setPositiveButton("Убрать из избранного") { _, _ ->
                        runCatching { val scenes = FavoriteScenes.get(activity); scenes.remove(item.getString("id")); refresh() }
                            .onFailure { Toast.makeText(activity, "Не удалось сохранить изменение", Toast.LENGTH_LONG).show() }
                    }.let(::showThemed)
                }.apply { contentDescription = "Действия сценария ${item.getString("name")}" }, LayoutParams(dp(52), dp(56)).apply { marginStart = dp(8) })
                addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) })
            }
            if (focusedTag != null) findViewWithTag<View>(focusedTag)?.requestFocus()
        }
        private var watching = false
        /**
         * The runnable posts itself again only while watching is on and the view is attached and
         * shown, so it stops on its own once any of these is false.
         */
        private val tick = object : Runnable { override fun run() { if (watching && isAttachedToWindow && isShown) { refresh(); postDelayed(this, 1_000L) } } }
        /**
         * init's refresh runs before the view is attached, so polling only starts from these
         * callbacks.
         */
        override fun onAttachedToWindow() { super.onAttachedToWindow(); watch(isShown) }
        override fun onVisibilityAggregated(isVisible: Boolean) { super.onVisibilityAggregated(isVisible); watch(isVisible) }
        private fun watch(visible: Boolean) {
            watching = visible
            // Clears any pending tick before posting a new one, so attach and visibility callbacks
            // that fire together cannot start two polling chains.
            removeCallbacks(tick)
            if (visible && isAttachedToWindow) { refresh(); postDelayed(tick, 1_000L) }
        }
        /**
         * Stops polling on detach so that no tick stays queued on the view's handler.
         */
        override fun onDetachedFromWindow() { watching = false; removeCallbacks(tick); super.onDetachedFromWindow() }
    }

}
