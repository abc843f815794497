/*
 * Builds a modal dialog that lists playback schedules from a JSON state object, plus a nested
 * editor dialog for creating or changing one. `show` adapts a blocking executor to `showAsync`.
 * `showAsync` owns the mutable `state` and `busy` values that every local function captures. Each
 * change goes through `runRequest`, which disables the controls and sends a JSON action through
 * `submit`. The reply then passes through `complete` on the UI thread, where an ok reply replaces
 * `state` and `render` rebuilds the list. Click listeners and the first `render` call are wired
 * only at the end, after every function they reach exists.
 */
package ru.braririo.screen

import android.app.Activity
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object ContentScheduleDialog {
    /**
     * Runs the request synchronously on the caller's thread, usually the UI thread from a click,
     * and hands the result straight to the completion callback. A slow `execute` therefore blocks
     * the dialog until it returns.
     */
    fun show(
        activity: Activity,
        snapshot: () -> JSONObject,
        execute: (JSONObject) -> JSONObject
    ): AlertDialog = showAsync(activity, snapshot) { request, complete ->
        complete(execute(request))
    }

    fun showAsync(
        activity: Activity,
        snapshot: () -> JSONObject,
        submit: (JSONObject, (JSONObject) -> Unit) -> Unit
    ): AlertDialog {
        // Converts dp to pixels and truncates toward zero; at density 2.0, `20.dp()` gives 40 px,
        // and at 1.5, `8.dp()` gives 12.
        fun Int.dp() = (this * activity.resources.displayMetrics.density).toInt()
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20.dp(), 8.dp(), 20.dp(), 16.dp())
        }
        root.addView(
            text(
                activity,
                "Работает при открытом ВЕДРО на включённом ТВ. Пропущенные запуски не повторяются. " +
                    "Занятый экран не прерывается. Ручное управление отменяет текущий запуск расписания."
            )
        )
        // Stays hidden until `showMessage` puts non-empty text in it. The tag lets the view be
        // looked up by key.
        val statusText = text(activity).apply { visibility = TextView.GONE; tag = "schedule_status" }
        val actions = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        val listContainer = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // Empty click bodies are placeholders; the real listeners for add and refresh are attached
        // near the end, once `editor` and `render` exist.
        val add = UiControls.button(activity, "Добавить расписание", primary = true) {}
            .apply { tag = "schedule_add" }
        val refresh = UiControls.button(activity, "Обновить") {}
        actions.addView(add, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        actions.addView(refresh, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = 8.dp()
        })
        root.addView(actions)
        root.addView(statusText)
        root.addView(listContainer)
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Расписания показа")
            .setView(ScrollView(activity).apply { addView(root) })
            .setNegativeButton("Закрыть", null)
            .create()
        // Taken once when the dialog opens. After that it is replaced only by an ok response,
        // either with the state that response carries or with a fresh snapshot.
        var state = snapshot()
        var busy = false
        // Declared lateinit because `complete` and `editor` refer to `render` before the lambda is
        // assigned further down.
        lateinit var render: () -> Unit
        // Always posts to the UI thread. If the activity is finishing or destroyed, or the list
        // dialog is closed, the reply is dropped and `callback` is not called. When the reply has
        // no message, ok selects one default text and failure selects the other. `render` runs
        // before `callback`, so the callback sees the updated list.
        fun complete(response: JSONObject, callback: (JSONObject) -> Unit) {
            activity.runOnUiThread {
                if (activity.isDestroyed || activity.isFinishing || !dialog.isShowing) return@runOnUiThread
                busy = false
                if (response.optBoolean("ok")) state = response.optJSONObject("state") ?: snapshot()
                showMessage(
                    statusText,
                    response.optString(
                        "message",
                        if (response.optBoolean("ok")) "Готово" else "Телевизор не ответил"
                    )
                )
                render()
                callback(response)
            }
        }

        // Only one request may be in flight: a call made while `busy` returns at once and its
        // callback never runs. The buttons disabled here come back only when `render` recomputes
        // them after `complete`.
        fun runRequest(request: JSONObject, callback: (JSONObject) -> Unit = {}) {
            if (busy) return
            busy = true
            add.isEnabled = false
            refresh.isEnabled = false
            showMessage(statusText, "Сохраняем на ТВ…")
            try {
                // Any exception thrown synchronously by `submit` is converted into a failed reply
                // below, so `busy` is cleared and the message is shown the same way as for a
                // remote failure.
                submit(request) { response -> complete(response, callback) }
            } catch (_: Exception) {
                complete(
                    JSONObject()
                        .put("ok", false)
                        .put("message", "Не удалось связаться с ТВ. Проверьте подключение"),
                    callback
                )
            }
        }

        // A null `schedule` means a new entry. Without at least one playlist in `state`, the
        // editor does not open and only a status message appears.
        fun editor(schedule: JSONObject?) {
            if (busy) return
            val playlists = state.optJSONArray("playlists") ?: JSONArray()
            if (playlists.length() == 0) {
                showMessage(statusText, "Сначала сохраните на ТВ файлы и создайте плейлист")
                return
            }
            // Keeps the same order as the spinner adapter, so at save time `selectedItemPosition`
            // indexes straight into `items`.
            val items = (0 until playlists.length()).map { playlists.getJSONObject(it) }
            val box = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(20.dp(), 8.dp(), 20.dp(), 16.dp())
            }
            val name = EditText(activity).apply {
                hint = "Название расписания"
                contentDescription = hint
                setSingleLine(true)
                tag = "schedule_name"
                setText(schedule?.optString("name").orEmpty())
            }
            box.addView(name)
            val errorText = text(activity).apply {
                visibility = TextView.GONE
                tag = "schedule_editor_error"
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }
            box.addView(errorText)
            box.addView(text(activity, "Плейлист на ТВ"))
            val playlistSpinner = Spinner(activity).apply {
                contentDescription = "Плейлист расписания"
                tag = "schedule_playlist"
                adapter = ArrayAdapter(
                    activity,
                    android.R.layout.simple_spinner_dropdown_item,
                    items.map { it.optString("name") }
                )
                minimumHeight = 48.dp()
                // Preselects the schedule's playlist. If it is not found, `indexOfFirst` gives -1
                // and the first playlist is selected instead, and the hint added just below tells
                // the user to pick a replacement.
                items.indexOfFirst { it.optString("id") == schedule?.optString("playlistId") }
                    .let { setSelection(if (it < 0) 0 else it) }
            }
            box.addView(playlistSpinner)
            if (schedule != null && items.none { it.optString("id") == schedule.optString("playlistId") }) {
                box.addView(text(activity, "Прежний плейлист удалён или пуст. Выберите замену."))
            }
            box.addView(text(activity, "Дни недели · день начала показа"))
            // Days are numbered 1–7, with 1 labelled as the first entry of the label list (`day -
            // 1` indexes it). A new schedule, or one without a `days` array, starts with days 1 to
            // 5 checked.
            val selectedDays = schedule?.optJSONArray("days")?.let { array ->
                (0 until array.length()).map { array.optInt(it) }.toSet()
            } ?: setOf(1, 2, 3, 4, 5)
            // Insertion order follows 1..7, so the saved `days` array is always in ascending
            // order, for example [1, 3, 6].
            val dayBoxes = linkedMapOf<Int, CheckBox>()
            // Lays the seven checkboxes out in two rows, four and three, each sharing its row
            // width equally.
            listOf(1..4, 5..7).forEach { dayRange ->
                val row = LinearLayout(activity)
                dayRange.forEach { day ->
                    val label = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")[day - 1]
                    val check = CheckBox(activity).apply {
                        text = label
                        contentDescription = "День расписания: $label"
                        isChecked = day in selectedDays
                        minimumHeight = 48.dp()
                        dayBoxes[day] = this
                    }
                    row.addView(check, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                }
                box.addView(row)
            }
            // Times are minutes since midnight. The defaults are 9 × 60 = 540 (09:00) and 18 × 60
            // = 1080 (18:00).
            var startMinutes = schedule?.optInt("startMinutes", 9 * 60) ?: 9 * 60
            var endMinutes = schedule?.optInt("endMinutes", 18 * 60) ?: 18 * 60
            val times = LinearLayout(activity)
            val startButton = UiControls.button(
                activity,
                "Начало · ${ContentScheduleTimes.time(startMinutes)}"
            ) {}.apply { tag = "schedule_start_time" }
            val endButton = UiControls.button(
                activity,
                "Окончание · ${ContentScheduleTimes.time(endMinutes)}"
            ) {}.apply { tag = "schedule_end_time" }
            times.addView(startButton, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            times.addView(endButton, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = 8.dp()
            })
            box.addView(times)
            // Used only as a label here; it falls back to the device zone when `state` does not
            // name one.
            val zoneId = state.optString("scheduleZoneId", java.time.ZoneId.systemDefault().id)
            val zoneText = text(activity)
            box.addView(zoneText)
            // An end earlier than the start marks an overnight window. For example, start 1320
            // (22:00) and end 360 (06:00) add the next-day suffix.
            fun updateTimeLabels() {
                startButton.text = "Начало · ${ContentScheduleTimes.time(startMinutes)}"
                endButton.text = "Окончание · ${ContentScheduleTimes.time(endMinutes)}"
                zoneText.text = "Время телевизора: $zoneId" +
                    if (endMinutes < startMinutes) " · окончание на следующий день" else ""
            }
            updateTimeLabels()
            startButton.setOnClickListener {
                // Opens in 24-hour mode at the current value. 1335 opens at hour 1335 / 60 = 22
                // and minute 1335 % 60 = 15, and the pick is stored back as hour × 60 + minute.
                TimePickerDialog(
                    activity,
                    { _, hour, minute ->
                        startMinutes = hour * 60 + minute
                        updateTimeLabels()
                    },
                    startMinutes / 60,
                    startMinutes % 60,
                    true
                ).show()
            }
            endButton.setOnClickListener {
                TimePickerDialog(
                    activity,
                    { _, hour, minute ->
                        endMinutes = hour * 60 + minute
                        updateTimeLabels()
                    },
                    endMinutes / 60,
                    endMinutes % 60,
                    true
                ).show()
            }
            // Checked only when the stored mode is exactly "fill". Saving writes either "fill" or
            // "fit".
            val fill = CheckBox(activity).apply {
                text = "Заполнять экран (края изображений могут обрезаться)"
                isChecked = schedule?.optString("pictureMode") == "fill"
                minimumHeight = 48.dp()
            }
            val enabled = CheckBox(activity).apply {
                text = "Расписание включено"
                // A new schedule, or one without the flag, starts enabled.
                isChecked = schedule?.optBoolean("enabled", true) ?: true
                tag = "schedule_enabled"
                minimumHeight = 48.dp()
            }
            box.addView(fill)
            box.addView(enabled)
            box.addView(
                text(
                    activity,
                    "При ручной трансляции запуск будет пропущен. В конце времени остановится только показ, начатый этим расписанием."
                )
            )
            val editor = AlertDialog.Builder(activity)
                .setTitle(if (schedule == null) "Новое расписание" else "Изменить расписание")
                .setView(ScrollView(activity).apply { addView(box) })
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Сохранить", null)
                .create()
            // The positive button's listener is replaced after the dialog is shown, so a click no
            // longer dismisses it automatically. The editor stays open until an ok reply calls
            // `dismiss`.
            editor.setOnShowListener {
                editor.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    if (busy) return@setOnClickListener
                    errorText.visibility = TextView.GONE
                    try {
                        // `getString("id")` throws if a playlist or an edited schedule lacks an
                        // id. That exception lands in the catch below and is shown as an editor
                        // error.
                        val request = JSONObject()
                            .put("action", "schedule-save")
                            .put("name", name.text.toString())
                            .put("playlistId", items[playlistSpinner.selectedItemPosition].getString("id"))
                            .put("days", JSONArray(dayBoxes.filterValues { it.isChecked }.keys.toList()))
                            .put("startMinutes", startMinutes)
                            .put("endMinutes", endMinutes)
                            .put("enabled", enabled.isChecked)
                            .put("pictureMode", if (fill.isChecked) "fill" else "fit")
                        if (schedule != null) request.put("scheduleId", schedule.getString("id"))
                        // Only whether `decode` throws matters here; its result is discarded. A
                        // new schedule is checked under the id "draft", and any exception stops
                        // the save before a request is sent.
                        ContentSchedules.decode(request, schedule?.getString("id") ?: "draft")
                        // Disabled while the request runs and re-enabled in the callback. If the
                        // list dialog closes first, the callback never runs.
                        editor.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                        runRequest(request) { response ->
                            if (!editor.isShowing) return@runRequest
                            // The button is re-enabled whatever the outcome. A failed save keeps
                            // the editor open with the server's message or a default one.
                            editor.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                            if (response.optBoolean("ok")) editor.dismiss()
                            else showError(
                                errorText,
                                editor,
                                response.optString("message", "Не удалось сохранить")
                            )
                        }
                    } catch (exception: Exception) {
                        // The message is cut to its first 200 characters; a null message falls
                        // back to a generic prompt.
                        showError(
                            errorText,
                            editor,
                            exception.message?.take(200) ?: "Проверьте поля"
                        )
                    }
                }
            }
            showThemed(editor)
        }

        // Rebuilds every list row from `state` on each call. Adding requires that the capabilities
        // array contain "playback-schedules-v1", that at least one playlist exists, and that no
        // request is running. Refresh depends only on `busy`.
        render = {
            listContainer.removeAllViews()
            val capabilities = state.optJSONArray("capabilities")
            val supported = capabilities?.let { values ->
                (0 until values.length()).any { values.optString(it) == "playback-schedules-v1" }
            } ?: false
            add.isEnabled = !busy && supported && (state.optJSONArray("playlists")?.length() ?: 0) > 0
            refresh.isEnabled = !busy
            if (!supported) {
                // Shown when the capability is missing, but any schedules in `state` are still
                // listed below it.
                listContainer.addView(
                    text(
                        activity,
                        "Для расписаний обновите ВЕДРО на телевизоре до версии 1.1 или новее."
                    )
                )
            }
            val warning = state.optString("scheduleWarning")
            if (warning.isNotEmpty()) listContainer.addView(text(activity, warning))
            val schedules = state.optJSONArray("schedules") ?: JSONArray()
            if (schedules.length() == 0) {
                // An empty or missing `schedules` array produces this single hint and no rows.
                listContainer.addView(
                    text(
                        activity,
                        "Расписаний пока нет. Добавьте время для сохранённого плейлиста."
                    )
                )
            }
            for (i in 0 until schedules.length()) {
                // The row tag combines a fixed prefix with the schedule id, so each row can be
                // found by key.
                val schedule = schedules.getJSONObject(i)
                val row = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(0, 12.dp(), 0, 12.dp())
                    tag = "schedule_${schedule.optString("id")}"
                }
                // Unlike the editor, this uses `getJSONArray` and `getInt`, which throw when
                // `days` is missing or holds a non-integer.
                val days = schedule.getJSONArray("days").let { array ->
                    (0 until array.length()).map { array.getInt(it) }.toSet()
                }
                row.addView(text(activity, schedule.optString("name"), 19f))
                row.addView(
                    text(
                        activity,
                        "${ContentScheduleTimes.days(days)} · " +
                            "${ContentScheduleTimes.time(schedule.optInt("startMinutes"))}–" +
                            "${ContentScheduleTimes.time(schedule.optInt("endMinutes"))}" +
                            if (schedule.optInt("endMinutes") < schedule.optInt("startMinutes")) {
                                " следующего дня"
                            } else {
                                ""
                            }
                    )
                )
                // Looked up only to show a name. An available schedule whose playlist is not found
                // in `state` gets a generic label instead.
                val playlist = state.optJSONArray("playlists")?.let { values ->
                    (0 until values.length()).map { values.getJSONObject(it) }
                        .firstOrNull { it.optString("id") == schedule.optString("playlistId") }
                }
                row.addView(
                    text(
                        activity,
                        if (schedule.optBoolean("available")) {
                            "Плейлист: ${playlist?.optString("name") ?: "Сохранён на ТВ"}"
                        } else {
                            "Плейлист удалён или пуст · выберите замену"
                        }
                    )
                )
                // `nextRunAt` is in epoch milliseconds, with 0 meaning none. It is formatted in
                // the TV's zone with the Russian locale. If the zone id is invalid, `runCatching`
                // yields an empty time instead of failing the render.
                val nextRun = schedule.optLong("nextRunAt")
                if (nextRun > 0L) {
                    val runText = runCatching {
                        DateTimeFormatter.ofPattern("EEE, d MMM · HH:mm", Locale.forLanguageTag("ru"))
                            .withZone(java.time.ZoneId.of(state.optString("scheduleZoneId", java.time.ZoneId.systemDefault().id)))
                            .format(Instant.ofEpochMilli(nextRun))
                    }.getOrDefault("")
                    row.addView(text(activity, "Следующий запуск: $runText · по времени ТВ"))
                } else if (schedule.optBoolean("enabled").not()) {
                    row.addView(text(activity, "Отключено"))
                }
                // The last result is shown verbatim, and only when non-empty.
                val lastResult = schedule.optString("lastResult")
                if (lastResult.isNotEmpty()) row.addView(
                    text(activity, "Последний результат: ${schedule.optString("lastResult")}")
                )
                // Each row's buttons are built already enabled or disabled from `busy`, since
                // `render` always runs after `busy` changes in `complete`.
                val rowActions = LinearLayout(activity)
                rowActions.addView(UiControls.button(
                    activity,
                    if (schedule.optBoolean("enabled")) "Отключить" else "Включить"
                ) {
                    // Sends the inverse of the current flag, so each press toggles once against
                    // the state shown.
                    runRequest(
                        JSONObject()
                            .put("action", "schedule-toggle")
                            .put("scheduleId", schedule.getString("id"))
                            .put("enabled", schedule.optBoolean("enabled").not())
                    )
                }.apply {
                    // Disabling is always allowed while idle. Enabling is allowed only when the
                    // server marks the schedule's playlist as available.
                    isEnabled = !busy && (schedule.optBoolean("enabled") || schedule.optBoolean("available"))
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                rowActions.addView(UiControls.button(activity, "Изменить") { editor(schedule) }.apply {
                    isEnabled = !busy
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = 8.dp()
                })
                // Asks for confirmation first; the request is sent only from the confirmation's
                // positive button.
                rowActions.addView(UiControls.button(activity, "Удалить") {
                    if (busy) return@button
                    AlertDialog.Builder(activity)
                        .setTitle("Удалить расписание?")
                        .setMessage("Файлы и плейлист останутся на ТВ.")
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Удалить") { _, _ ->
                            runRequest(
                                JSONObject()
                                    .put("action", "schedule-delete")
                                    .put("scheduleId", schedule.getString("id"))
                            )
                        }
                        .let(::showThemed)
                }.apply { isEnabled = !busy }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = 8.dp()
                })
                row.addView(rowActions)
                listContainer.addView(row)
            }
            dialog.window?.let { AppTheme.refreshWindow(activity, it) }
        }
        // Attached last, once `editor` and `render` are both defined.
        add.setOnClickListener { editor(null) }
        refresh.setOnClickListener { runRequest(JSONObject().put("action", "status")) }
        // Fills the list from the initial snapshot before the dialog is shown.
        render()
        showThemed(dialog)
        return dialog
    }

    /**
     * Builds a label with 6 dp of vertical padding, for example 12 px at density 2.0. The text
     * size is in sp, 16 by default.
     */
    private fun text(activity: Activity, value: String = "", size: Float = 16f) = TextView(activity).apply {
        text = value
        textSize = size
        setTextColor(UiControls.ink)
        val padding = (6 * activity.resources.displayMetrics.density).toInt()
        setPadding(0, padding, 0, padding)
    }

    /**
     * Empty text hides the view, so an empty message collapses the status line entirely.
     */
    private fun showMessage(view: TextView, value: String) {
        view.text = value
        view.visibility = if (value.isEmpty()) TextView.GONE else TextView.VISIBLE
    }

    /**
     * The scroll is posted so it runs after layout, when `width` and `height` are known.
     * `requestRectangleOnScreen` with immediate = true then makes the enclosing ScrollView jump to
     * the error, but only while the dialog is still showing.
     */
    private fun showError(view: TextView, dialog: AlertDialog, value: String) {
        view.text = value
        view.visibility = TextView.VISIBLE
        view.post {
            if (dialog.isShowing) {
                view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
            }
        }
    }
}
