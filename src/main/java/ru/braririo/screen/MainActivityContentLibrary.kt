package ru.braririo.screen

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import android.widget.ScrollView
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

internal fun MainActivity.showContentLibrary() {
    val execute = MainActivityLibraryCommands(this)
    val handler = Handler(Looper.getMainLooper())
    fun Int.dp() = (this * resources.displayMetrics.density).toInt()
    val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(20.dp(), 8.dp(), 20.dp(), 16.dp()) }
    val search = EditText(this).apply { hint = "Поиск по названию"; contentDescription = hint; isSingleLine = true; tag = "library_search" }
    val status = TvHomeStyle.text(this, "", 15f).apply { visibility = View.GONE; setPadding(0, 8.dp(), 0, 8.dp()) }
    val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val dialog = AlertDialog.Builder(this).setTitle("Библиотека ТВ").setView(ScrollView(this).apply { addView(root) }).setNegativeButton("Закрыть", null).create()
    val undoToken = Ref.ObjectRef<String>().apply { element = "" }
    val undoExpiresAt = Ref.LongRef()
    var newest = true
    lateinit var refresh: Runnable
    fun message(text: String) { status.text = text; status.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE }
    val undoButton = TvHomeStyle.action(this, "Отменить удаление", R.drawable.ui_undo_2) {
        val response = execute(JSONObject().put("action", "media-restore").put("undoToken", undoToken.element))
        message(response.optString("message"))
        if (response.optBoolean("ok")) undoToken.element = ""
        refresh.run()
    }.apply { visibility = View.GONE; tag = "library_undo" }
    val undoTick = ContentLibraryUndoTick(dialog, undoToken, undoExpiresAt, handler, undoButton)
    val sort = TvHomeStyle.action(this, "") { newest = !newest; refresh.run() }.apply { tag = "library_sort" }
    fun row(item: JSONObject, playlist: Boolean) {
        val name = item.getString("name")
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        row.addView(TvHomeStyle.action(this, name, R.drawable.ui_play) {
            val response = execute(if (playlist) JSONObject().put("action", "playlist-play").put("playlistId", item.getString("id"))
                else JSONObject().put("action", "select").put("mediaId", item.getString("id")))
            if (response.optBoolean("ok")) dialog.dismiss() else message(response.optString("message"))
        }.apply { tag = "library_${item.getString("id")}"; contentDescription = "Воспроизвести $name"; ellipsize = TextUtils.TruncateAt.END }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        row.addView(TvHomeStyle.action(this, "⋯") {
            AlertDialog.Builder(this).setTitle(name).setItems(if (playlist) arrayOf("В избранное") else arrayOf("В избранное", "Удалить")) { _, which ->
                if (which == 0) { TvUi.saveFavorite(this, item, playlist); return@setItems }
                val response = execute(JSONObject().put("action", "media-trash").put("mediaIds", JSONArray().put(item.getString("id"))))
                message(response.optString("message"))
                if (response.optBoolean("ok")) {
                    undoToken.element = response.getString("undoToken")
                    undoExpiresAt.element = response.getLong("undoExpiresAt")
                    handler.removeCallbacks(undoTick)
                    undoTick.run()
                    refresh.run()
                }
            }.setNegativeButton("Назад", null).let(::showThemed)
        }.apply { contentDescription = "Действия: $name" }, LayoutParams(52.dp(), 56.dp()).apply { marginStart = 8.dp() })
        list.addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = 8.dp() })
    }
    refresh = Runnable {
        val query = search.text.toString().trim().lowercase()
        val library = ContentLibrary.get(this).snapshot()
        fun found(key: String) = library.getJSONArray(key).let { array -> (0 until array.length()).map(array::getJSONObject) }
            .filter { it.getString("name").lowercase().contains(query) }
        val media = found("media").sortedWith(if (newest) ContentLibraryCreatedAtComparator() else ContentLibraryMediaNameComparator())
        val playlists = found("playlists").sortedWith(ContentLibraryPlaylistNameComparator())
        sort.text = if (newest) "Сортировка: сначала новые" else "Сортировка: по названию"
        updateUndo(undoExpiresAt, undoButton, undoToken)
        list.removeAllViews()
        if (playlists.isNotEmpty()) list.addView(TvHomeStyle.text(this, "Плейлисты", 18f, true).apply { setPadding(0, 8.dp(), 0, 8.dp()) })
        playlists.forEach { row(it, true) }
        if (media.isNotEmpty()) list.addView(TvHomeStyle.text(this, "Файлы", 18f, true).apply { setPadding(0, 8.dp(), 0, 8.dp()) })
        media.forEach { row(it, false) }
        if (media.isEmpty() && playlists.isEmpty()) list.addView(TvHomeStyle.text(this, if (query.isEmpty()) "Библиотека пуста. Отправьте фото, видео или музыку с телефона." else "Ничего не найдено", 15f))
        dialog.window?.let { AppTheme.refreshWindow(this, it) }
    }
    search.addTextChangedListener(ContentLibraryDialogTextWatcher(handler, refresh))
    listOf(search, sort, undoButton, status, list).forEach { root.addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = 8.dp() }) }
    refresh.run()
    showThemed(dialog)
}

// Shows the seconds left to undo a trash; once the window has passed the token is dropped and the button hidden.
internal fun updateUndo(undoExpiresAt: Ref.LongRef, undoButton: Button, undoToken: Ref.ObjectRef<String>) {
    val seconds = (undoExpiresAt.element - System.currentTimeMillis() + 999) / 1000
    if (seconds <= 0) undoToken.element = ""
    undoButton.visibility = if (undoToken.element.isEmpty()) View.GONE else View.VISIBLE
    undoButton.text = "Отменить удаление · $seconds с"
}
