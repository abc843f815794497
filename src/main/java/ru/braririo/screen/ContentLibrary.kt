/*
 * Keeps a media library of uploaded files and playlists in one directory, with a JSON manifest
 * that records which entries exist. Calls that change media or playlists first edit the in-memory
 * maps, then write the manifest through persist, and put the previous objects back if that write
 * throws, so memory and disk stay in step. An upload moves through beginUpload, append and
 * commitUpload: a .part file grows chunk by chunk, a .upload file holds its metadata, and the
 * commit hashes the data outside the lock before it moves the file to a .media name. A deleted
 * item first gets a 30-second trash marker; purgeExpiredTrash later removes it, and cleanup
 * deletes any file that no entry refers to.
 */
package ru.braririo.screen

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every timestamp, expiry and age check reads now, so passing another function replaces the wall
 * clock. Public methods lock the instance, and commitUpload takes that lock only for its short
 * steps.
 */
internal class ContentLibrary(
    private val directory: File,
    private val now: () -> Long = { System.currentTimeMillis() }
) {
    // Stored entries by media id, trashed ones included, with internal keys such as _trash and
    // upload that publicMedia leaves out of the outward view.
    private val media = mutableMapOf<String, JSONObject>()
    // Stored playlists by id. Their items may point at media that is trashed or gone, and
    // publicPlaylist filters those items out.
    private val playlists = mutableMapOf<String, JSONObject>()
    // Upload ids whose commit is hashing or moving the file. While an id is here, append,
    // cancelUpload, cleanup and clearIncomplete leave that upload alone, and beginUpload refuses
    // it.
    private val committing = mutableSetOf<String>()
    private val manifest = File(directory, "library.json")
    private val resumeFile = File(directory, "playback-resume-v1.json")
    val schedules: ContentSchedules by lazy { ContentSchedules(directory, now) }
    // Last accepted playback position. saveResume writes it to resumeFile at once, and the
    // checkpoint writer writes it later.
    private var resume: JSONObject? = null
    // True while a checkpoint write is queued. Repeated scheduleResume calls then add no further
    // tasks, and the queued task writes whatever resume holds when it runs.
    private var checkpointQueued = false

    init {
        // Construction fails with IllegalStateException when the directory neither exists nor can
        // be created.
        check(directory.isDirectory || directory.mkdirs())
        if (manifest.isFile) {
            val root = JSONObject(manifest.readText())
            val items = root.getJSONArray("media")
            // A manifest with more than MAX_FILES media entries makes construction throw instead
            // of loading part of the library.
            require(items.length() <= MAX_FILES)
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                val id = item.getString("id")
                validId(id)
                // An entry whose .media file is gone is dropped here, and the next persist writes
                // the manifest without it.
                if (file(id).isFile) {
                    if (!item.has("folder")) item.put("folder", "")
                    if (!item.has("createdAt")) {
                        // An entry without createdAt takes the file's modification time.
                        // lastModified can return 0 when the time is unknown, and a negative value
                        // is clamped to 0.
                        item.put("createdAt", file(id).lastModified().coerceAtLeast(0))
                    }
                    // A malformed trash marker is removed, so that item loads as active and is not
                    // purged.
                    if (item.has("_trash") && !validTrash(item.optJSONObject("_trash"))) {
                        item.remove("_trash")
                    }
                    media[id] = item
                }
            }
            val loadedPlaylists = root.getJSONArray("playlists")
            require(loadedPlaylists.length() <= MAX_PLAYLISTS)
            // Playlists load without a check of their media references. publicPlaylist and the
            // pruning code deal with ids that no longer exist.
            for (index in 0 until loadedPlaylists.length()) {
                val playlist = loadedPlaylists.getJSONObject(index)
                validId(playlist.getString("id"))
                playlists[playlist.getString("id")] = playlist
            }
        }
        // Resume is validated only after media and playlists are loaded, because validation looks
        // them up. Any read or parse error leaves no saved position.
        resume = runCatching {
            if (resumeFile.isFile) validatedResume(JSONObject(resumeFile.readText())) else null
        }.getOrNull()
        // cleanup must run after loading, because it deletes every .media file whose id is not in
        // media.
        cleanup()
    }

    @Synchronized
    fun snapshot(): JSONObject {
        // Expired trash is purged before the view is built. A failed manifest write here is
        // ignored, so the snapshot is still returned.
        runCatching { purgeExpiredTrash() }
        val activeMedia = media.values.filter(::active)
        // A playlist with no active item comes back null and is left out, and schedules receives
        // only the ids that remain.
        val publicPlaylists = playlists.values.mapNotNull(::publicPlaylist)
        return JSONObject()
            .put("media", JSONArray(activeMedia.map(::publicMedia)))
            .put("playlists", JSONArray(publicPlaylists))
            .put("schedules", schedules.snapshot(publicPlaylists.map { it.getString("id") }.toSet()))
            .put("schedulePolicy", "Работает при открытом ВЕДРО на включённом ТВ. Пропущенные запуски не повторяются. Занятый экран не прерывается. Ручное управление отменяет текущий запуск расписания.")
            .put("scheduleZoneId", ZoneId.systemDefault().id)
            .put("scheduleWarning", schedules.warning)
            .put("pendingUploads", directory.listFiles().orEmpty().count { it.extension == "upload" })
            .put("capabilities", JSONArray(CAPABILITIES))
            .put("folders", JSONArray(
                activeMedia.map { it.optString("folder") }.filter(String::isNotEmpty).distinct().sorted().map { name ->
                    JSONObject().put("name", name).put("count", activeMedia.count { it.optString("folder") == name })
                }
            ))
            .put("resume", resumeStatus())
            .put("limits", limits())
    }

    // Returns the constant limits only, so it reads no shared state and takes no lock.
    fun limits(): JSONObject = JSONObject()
        .put("files", MAX_FILES)
        .put("bytes", MAX_BYTES)
        .put("playlists", MAX_PLAYLISTS)

    @Synchronized
    fun item(id: String): JSONObject? = media[id]?.takeIf(::active)?.let(::publicMedia)

    @Synchronized
    fun mediaFile(id: String): File {
        validId(id)
        val item = media[id]
        // Throws IllegalStateException when the id is unknown or trashed, or when its file is
        // missing on disk.
        check(item != null && active(item) && file(id).isFile) { "Файл отсутствует в библиотеке ТВ" }
        return file(id)
    }

    @Synchronized
    fun playlist(id: String): JSONObject? = playlists[id]?.let(::publicPlaylist)

    // An item counts as active exactly when it has no _trash key.
    private fun active(item: JSONObject): Boolean = !item.has("_trash")

    // A marker is kept only if it has exactly the keys token and expiresAt, the token matches the
    // id pattern, and expiresAt is a positive Int or Long.
    private fun validTrash(value: JSONObject?): Boolean = value != null &&
        value.keys().asSequence().toSet() == setOf("token", "expiresAt") &&
        value.opt("token") is String && value.optString("token").matches(Regex("[A-Za-z0-9_-]{1,80}")) &&
        (value.opt("expiresAt") is Int || value.opt("expiresAt") is Long) &&
        value.optLong("expiresAt") > 0

    // Builds the outward playlist from only those items whose media is active, and returns null
    // when none remain. A music id that is unknown, trashed or not an audio type is reported as
    // empty with musicMissing set to true. Volume is clamped to 0..100.
    private fun publicPlaylist(source: JSONObject): JSONObject? {
        val items = source.getJSONArray("items")
        val available = JSONArray()
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            if (media[item.optString("mediaId")]?.let(::active) == true) {
                available.put(JSONObject()
                    .put("mediaId", item.getString("mediaId"))
                    .put("seconds", item.getInt("seconds")))
            }
        }
        if (available.length() == 0) return null
        val musicId = source.optString("musicMediaId")
        val validMusic = media[musicId]?.let(::active) == true && media[musicId]?.optString("mime") in ContentWire.audioTypes
        return JSONObject()
            .put("id", source.getString("id"))
            .put("name", source.getString("name"))
            .put("repeat", source.optBoolean("repeat", false))
            .put("items", available)
            .put("musicMediaId", if (validMusic) musicId else "")
            .put("musicVolume", source.optInt("musicVolume", ContentAudio.DEFAULT_MUSIC_VOLUME).coerceIn(0, 100))
            .put("musicMissing", musicId.isNotEmpty() && !validMusic)
    }

    @Synchronized
    fun selectedMedia(input: JSONObject): List<String> {
        val request = input.getJSONArray("mediaIds")
        require(request.length() in 1..MAX_FILES) { "Выберите от 1 до $MAX_FILES файлов" }
        val result = List(request.length()) { index ->
            val id = request.get(index) as? String ?: require(false).let { "" }
            validId(id)
            check(media[id]?.let(::active) == true) { "Один из выбранных файлов уже удалён. Обновите библиотеку" }
            id
        }
        require(result.distinct().size == result.size) { "Файл выбран несколько раз" }
        return result
    }

    @Synchronized
    fun moveMedia(input: JSONObject) {
        val ids = selectedMedia(input)
        val folder = cleanFolder(input.getString("folder"))
        // The backup holds the original objects. Each id gets a fresh copy below, so the originals
        // stay unchanged for rollback.
        val backup = ids.associateWith(media::getValue)
        ids.forEach { id ->
            media[id] = JSONObject(media.getValue(id).toString()).put("folder", folder)
        }
        try {
            persist()
        } catch (error: Exception) {
            backup.forEach { (id, item) -> media[id] = item }
            throw error
        }
    }

    @Synchronized
    fun appendPlaylist(input: JSONObject): JSONObject {
        val ids = selectedMedia(input)
        val playlistId = input.getString("playlistId")
        validId(playlistId)
        val source = playlists[playlistId] ?: error("Плейлист не найден")
        val seconds = input.get("seconds")
        // seconds must be an integral JSON number from 2 to 3600, so a value such as 2.5 or the
        // string "10" is refused.
        require((seconds is Int || seconds is Long) && seconds.toLong() in 2L..3600L) { "Длительность фото: от 2 до 3600 секунд" }
        // The items are copied, so the stored playlist stays unchanged until the new object
        // replaces it.
        val items = JSONArray(source.getJSONArray("items").toString())
        // The limit counts all stored items, including those for trashed media. For example, 60
        // stored items plus 5 selected files exceed 64 and the request is refused.
        require(items.length() + ids.size <= MAX_FILES) { "В плейлисте можно сохранить до $MAX_FILES файлов. Дождитесь завершения отмены удаления" }
        ids.forEach { id ->
            items.put(JSONObject().put("mediaId", id).put("seconds", seconds.toInt()))
        }
        val updated = JSONObject(source.toString()).put("items", items)
        playlists[playlistId] = updated
        try {
            persist()
        } catch (error: Exception) {
            playlists[playlistId] = source
            throw error
        }
        // Non-null, because selectedMedia checked that every appended id is active.
        return publicPlaylist(updated)!!
    }

    @Synchronized
    fun trashMedia(input: JSONObject): JSONObject {
        val ids = selectedMedia(input)
        // The whole selection shares one token and one expiry, so restoreMedia undoes the batch
        // together.
        val token = UUID.randomUUID().toString()
        // addExact throws ArithmeticException instead of wrapping when the clock value is close to
        // Long.MAX_VALUE.
        val expiresAt = Math.addExact(now(), TRASH_TTL)
        val backup = ids.associateWith(media::getValue)
        ids.forEach { id ->
            media[id] = JSONObject(media.getValue(id).toString()).put("_trash",
                JSONObject().put("token", token).put("expiresAt", expiresAt))
        }
        try {
            persist()
        } catch (error: Exception) {
            backup.forEach { (id, item) -> media[id] = item }
            throw error
        }
        return JSONObject().put("undoToken", token).put("undoExpiresAt", expiresAt)
    }

    @Synchronized
    fun restoreMedia(token: String) {
        // A UUID token matches the id pattern, and any other malformed string is rejected before
        // the search.
        validId(token)
        val group = media.filterValues { item -> item.optJSONObject("_trash")?.optString("token") == token }
        // Every item in the batch must still be inside its window. With expiresAt 1000 and now
        // 1000 the check fails, which matches the purge rule that removes items at expiresAt <=
        // now.
        check(group.isNotEmpty() && group.values.all { it.getJSONObject("_trash").getLong("expiresAt") > now() }) {
            "Время отмены удаления истекло"
        }
        // Restored items are fresh copies, so group still holds the marked originals for rollback.
        group.forEach { (id, source) -> val item = JSONObject(source.toString()); item.remove("_trash"); media[id] = item }
        try {
            persist()
        } catch (error: Exception) {
            group.forEach { (id, item) -> media[id] = item }
            throw error
        }
    }

    // Removes items whose mediaId is in ids, deletes any playlist left empty, and clears
    // musicMediaId when it names a removed id. Changed playlists are stored as copies.
    private fun prunePlaylistReferences(ids: Set<String>) {
        val iterator = playlists.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val remainingItems = JSONArray()
            val items = entry.value.getJSONArray("items")
            for (index in 0 until items.length()) {
                if (items.getJSONObject(index).getString("mediaId") !in ids) {
                    remainingItems.put(items.getJSONObject(index))
                }
            }
            if (remainingItems.length() == 0) {
                iterator.remove()
            } else {
                val updated = JSONObject(entry.value.toString()).put("items", remainingItems)
                if (updated.optString("musicMediaId") in ids) updated.put("musicMediaId", "")
                entry.setValue(updated)
            }
        }
    }

    private fun purgeExpiredTrash() {
        // Time is read once, so both passes judge expiry against the same moment.
        val currentTime = now()
        // Trash markers expiring later than the undo window allows are dropped and the items restored.
        var group = media.filterValues { item ->
            item.optJSONObject("_trash")?.getLong("expiresAt")?.let { it - currentTime > TRASH_TTL } == true
        }
        if (group.isNotEmpty()) {
            group.forEach { (id, source) -> val item = JSONObject(source.toString()); item.remove("_trash"); media[id] = item }
            try {
                persist()
            } catch (error: Exception) {
                media.putAll(group)
                throw error
            }
        }
        // Items whose undo window has passed are removed for good.
        group = media.filterValues { item ->
            item.optJSONObject("_trash")?.getLong("expiresAt")?.let { it <= currentTime } == true
        }
        if (group.isNotEmpty()) {
            // All playlists are deep-copied, because pruning may delete or replace entries.
            val playlistBackup = playlists.mapValues { (_, item) -> JSONObject(item.toString()) }
            group.keys.forEach(media::remove)
            prunePlaylistReferences(group.keys)
            try {
                persist()
            } catch (error: Exception) {
                media.putAll(group)
                playlists.clear()
                playlists.putAll(playlistBackup)
                throw error
            }
            // Files are deleted only after the manifest write succeeds, so a failed write leaves
            // both the entries and their files in place.
            group.keys.forEach { id -> file(id).delete(); File(directory, "$id.thumb.jpg").delete() }
        }
    }

    @Synchronized
    fun updateMedia(input: JSONObject): JSONObject {
        val id = input.getString("mediaId")
        validId(id)
        val source = media[id]?.takeIf(::active) ?: error("Файл не найден")
        require(input.has("name") || input.has("folder")) { "Выберите название или папку" }
        val updated = JSONObject(source.toString())
        if (input.has("name")) updated.put("name", cleanName(input.getString("name")))
        if (input.has("folder")) updated.put("folder", cleanFolder(input.getString("folder")))
        media[id] = updated
        try {
            persist()
        } catch (error: Exception) {
            media[id] = source
            throw error
        }
        return publicMedia(updated)
    }

    @Synchronized
    fun resumeStatus(): JSONObject = resume?.let { validatedResume(it) }?.let { saved ->
        JSONObject(saved.toString())
            .put("available", true)
            .put("currentName", media[saved.getString("mediaId")]?.optString("name").orEmpty())
    } ?: JSONObject().put("available", false)

    @Synchronized
    fun saveResume(input: JSONObject) {
        val saved = validatedResume(input) ?: return
        atomicWrite(resumeFile, saved)
        resume = saved
    }

    @Synchronized
    fun scheduleResume(input: JSONObject) {
        val saved = validatedResume(input) ?: return
        resume = saved
        if (checkpointQueued) return
        checkpointQueued = true
        checkpointWriter.execute {
            // Here this is the library, so the write holds the same lock as the public methods.
            // finally clears the flag so that later calls can queue again.
            synchronized(this) {
                try {
                    resume?.let { latest -> runCatching { atomicWrite(resumeFile, latest) } }
                } finally {
                    checkpointQueued = false
                }
            }
        }
    }

    @Synchronized
    fun clearResume() {
        // Memory is cleared first, so if the file delete fails the call throws while resume is
        // already null.
        resume = null
        if (resumeFile.exists() && !resumeFile.delete()) error("Не удалось очистить сохранённую позицию")
    }

    // Returns a normalized copy. It returns null when the media is unknown or trashed, or when the
    // playlist cannot be shown or lacks the media. Without a playlist the index is -1. When the
    // given index points at another item, the first position that holds the media is used: for
    // items A, B, A with index 1 and media A, the index becomes 0.
    private fun validatedResume(input: JSONObject): JSONObject? {
        val mediaId = input.optString("mediaId")
        media[mediaId]?.takeIf(::active) ?: return null
        val playlistId = input.optString("playlistId")
        var index = -1
        if (playlistId.isNotEmpty()) {
            val playlist = playlist(playlistId) ?: return null
            val items = playlist.getJSONArray("items")
            index = input.optInt("index", -1)
            if (index !in 0 until items.length() || items.getJSONObject(index).getString("mediaId") != mediaId) {
                index = (0 until items.length()).firstOrNull { items.getJSONObject(it).getString("mediaId") == mediaId } ?: return null
            }
        }
        return JSONObject()
            .put("mediaId", mediaId)
            .put("playlistId", playlistId)
            .put("index", index)
            .put("positionMs", input.optLong("positionMs").coerceIn(0, Int.MAX_VALUE.toLong()))
            .put("updatedAt", input.optLong("updatedAt", now()).coerceAtLeast(0))
    }

    @Synchronized
    fun savePlaylist(input: JSONObject): JSONObject {
        val id = input.optString("id").ifEmpty { UUID.randomUUID().toString() }
        validId(id)
        check(playlists.containsKey(id) || playlists.size < MAX_PLAYLISTS) { "Можно сохранить не более $MAX_PLAYLISTS плейлистов" }
        val name = cleanName(input.getString("name"))
        val requestedItems = input.getJSONArray("items")
        require(requestedItems.length() in 1..MAX_FILES) { "В плейлисте нужно от 1 до $MAX_FILES файлов" }
        val items = JSONArray()
        for (index in 0 until requestedItems.length()) {
            val item = requestedItems.getJSONObject(index)
            val mediaId = item.getString("mediaId")
            check(media[mediaId]?.let(::active) == true) { "Файл из плейлиста уже удалён" }
            // A missing seconds value defaults to 10 and must then lie within 2..3600.
            val seconds = item.optInt("seconds", 10)
            require(seconds in 2..3600) { "Длительность фото: от 2 до 3600 секунд" }
            items.put(JSONObject().put("mediaId", mediaId).put("seconds", seconds))
        }
        val existing = playlists[id]
        val updated = JSONObject()
            .put("id", id)
            .put("name", name)
            .put("items", items)
            .put("repeat", input.optBoolean("repeat", false))
        // An explicit musicMediaId must be a string. Otherwise the stored value is kept, or the
        // field is empty for a new playlist.
        val musicId = when {
            input.has("musicMediaId") -> input.opt("musicMediaId") as? String ?: require(false).let { "" }
            existing != null -> existing.optString("musicMediaId")
            else -> ""
        }
        // Only an explicitly given music id is checked. A kept id is saved unchanged even if its
        // media has since been trashed, and publicPlaylist then reports it as missing.
        if (musicId.isNotEmpty() && input.has("musicMediaId")) {
            validId(musicId)
            check(media[musicId]?.let(::active) == true && media[musicId]?.optString("mime") in ContentWire.audioTypes) {
                "Музыкальный файл удалён или не является аудио"
            }
            // Background music needs at least one image item in the playlist.
            require((0 until items.length()).any { media[items.getJSONObject(it).getString("mediaId")]?.optString("mime")?.startsWith("image/") == true }) {
                "Для фоновой музыки добавьте фотографии в плейлист"
            }
        }
        val musicVolume = if (input.has("musicVolume")) ContentAudio.volume(input.get("musicVolume")) else existing?.optInt("musicVolume", ContentAudio.DEFAULT_MUSIC_VOLUME) ?: ContentAudio.DEFAULT_MUSIC_VOLUME
        updated.put("musicMediaId", musicId).put("musicVolume", musicVolume)
        playlists[id] = updated
        try {
            persist()
        } catch (error: Exception) {
            if (existing == null) playlists.remove(id) else playlists[id] = existing
            throw error
        }
        // Returns a copy, so the caller cannot change the stored object.
        return JSONObject(updated.toString())
    }

    @Synchronized
    fun updatePlaylistMusic(input: JSONObject): JSONObject {
        val command = ContentAudio.validateMusicCommand(input)
        val playlistId = command.getString("playlistId")
        validId(playlistId)
        val playlist = JSONObject((playlists[playlistId] ?: error("Плейлист не найден")).toString()).apply {
            put("musicMediaId", command.getString("musicMediaId"))
            put("musicVolume", command.getInt("musicVolume"))
        }
        return savePlaylist(playlist)
    }

    @Synchronized
    fun deletePlaylist(id: String) {
        // An unknown id throws IllegalStateException.
        val removed = playlists.remove(id) ?: error("Плейлист не найден")
        try {
            persist()
        } catch (error: Exception) {
            playlists[id] = removed
            throw error
        }
        // Resume is cleared only after the manifest write succeeds.
        if (resume?.optString("playlistId") == id) clearResume()
    }

    @Synchronized
    fun deleteMedia(id: String) {
        validId(id)
        media[id]?.takeIf(::active) ?: error("Файл не найден")
        val removedMedia = media.remove(id)!!
        val playlistBackup = playlists.mapValues { (_, item) -> JSONObject(item.toString()) }
        val iterator = playlists.entries.iterator()
        while (iterator.hasNext()) {
            val playlist = iterator.next()
            val items = playlist.value.getJSONArray("items")
            val remainingItems = JSONArray()
            for (itemIndex in 0 until items.length()) {
                if (items.getJSONObject(itemIndex).getString("mediaId") != id) remainingItems.put(items.getJSONObject(itemIndex))
            }
            if (remainingItems.length() == 0) {
                iterator.remove()
            } else {
                playlist.value.put("items", remainingItems)
                if (playlist.value.optString("musicMediaId") == id) {
                    playlist.value.put("musicMediaId", "")
                }
            }
        }
        try {
            persist()
        } catch (error: Exception) {
            media[id] = removedMedia
            playlists.clear()
            playlists.putAll(playlistBackup)
            throw error
        }
        // The media file and its thumbnail are deleted only after persist succeeds.
        file(id).delete()
        File(directory, "$id.thumb.jpg").delete()
        if (resume?.optString("mediaId") == id) clearResume()
    }

    @Synchronized
    fun beginUpload(owner: String, request: JSONObject): JSONObject {
        cleanup()
        require(owner.matches(Regex("[0-9A-Fa-f]{64}")))
        val clientId = request.getString("id")
        validId(clientId)
        val mime = request.getString("mime")
        require(mime in ContentWire.mediaTypes)
        val size = request.getLong("size")
        // MAX_BYTES / 4 is 536870912 bytes, so sizes run from 1 byte to 512 MiB.
        require(size in 1..MAX_BYTES / 4) { "Размер файла: от 1 байта до 512 МБ" }
        val expected = request.getString("sha256").lowercase()
        require(expected.matches(Regex("[0-9a-f]{64}")))
        val displayName = cleanName(request.getString("name"))
        // The upload id is derived from the owner and the client's file id, so retries resume the same transfer.
        val uploadId = digest("$owner:$clientId".toByteArray())
        if (uploadId in committing) error("Файл ещё проверяется на ТВ. Повторите позже")
        val finished = media.values.firstOrNull { it.optString("upload") == uploadId }
        if (finished != null) {
            if (!active(finished)) error("Файл удалён. Отмените удаление или повторите передачу после завершения отмены")
            require(finished.getString("sha256") == expected && finished.getLong("size") == size && finished.getString("mime") == mime)
            return JSONObject().put("ok", true).put("uploadId", uploadId).put("offset", size).put("mediaId", finished.getString("id"))
        }
        val metaFile = partialMeta(uploadId)
        val partialFile = partialFile(uploadId)
        if (metaFile.isFile) {
            val meta = JSONObject(metaFile.readText())
            // A resumed upload must match the stored owner, size, hash and mime, and its partial
            // data cannot already exceed the declared size.
            require(meta.getString("owner") == owner && meta.getLong("size") == size && meta.getString("sha256") == expected && meta.getString("mime") == mime)
            require(partialFile.length() <= size)
            // Refreshing updated keeps cleanup from treating a resumed upload as stale.
            meta.put("updated", now())
            atomicWrite(metaFile, meta)
        } else {
            val pending = pendingMetadata()
            // Trashed entries still count toward MAX_FILES. With 60 entries and 4 pending uploads
            // the total reaches 64, and the upload is refused.
            if (media.size + pending.size >= MAX_FILES) error(
                if (media.values.any { !active(it) }) "Удалённые файлы занимают место до завершения 30 секунд отмены. Дождитесь завершения или отмените удаление"
                else "Библиотека заполнена: удалите ненужные файлы"
            )
            check(pending.size < MAX_PARTIALS) { "Слишком много незавершённых передач" }
            // The declared sizes of stored media and pending uploads are reserved together. Free
            // disk must also exceed the 64 MiB reserve plus this file.
            val reservedBytes = media.values.sumOf { it.getLong("size") } + pending.sumOf { it.getLong("size") }
            check(reservedBytes + size <= MAX_BYTES && directory.usableSpace > FREE_RESERVE + size) { "Недостаточно места в библиотеке ТВ" }
            // The empty .part file is created and synced before its metadata is written.
            FileOutputStream(partialFile).use { it.fd.sync() }
            atomicWrite(metaFile, JSONObject()
                .put("owner", owner).put("name", displayName).put("mime", mime).put("size", size)
                .put("sha256", expected).put("updated", now()))
        }
        return JSONObject().put("ok", true).put("uploadId", uploadId).put("offset", partialFile.length())
    }

    @Synchronized
    fun append(owner: String, id: String, offset: Long, bytes: ByteArray): Long {
        check(id !in committing) { "Файл уже проверяется на ТВ" }
        val meta = ownedPartial(owner, id)
        val target = partialFile(id)
        require(bytes.size in 1..ContentWire.MAX_CHUNK && offset == target.length() && offset + bytes.size <= meta.getLong("size")) {
            "Позиция передачи изменилась. Повторите подключение"
        }
        check(directory.usableSpace > FREE_RESERVE + bytes.size) { "На ТВ закончилось свободное место" }
        FileOutputStream(target, true).use {
            it.write(bytes)
            it.fd.sync()
        }
        // The metadata is rewritten after each chunk, so its updated time follows activity.
        meta.put("updated", now())
        atomicWrite(partialMeta(id), meta)
        return target.length()
    }

    // Holds the lock only to check completeness and to mark the id as committing. Hashing and
    // metadata reading run unlocked, so a large file does not block other calls. The move and the
    // manifest write lock again, and finally drops the committing mark.
    fun commitUpload(owner: String, id: String): JSONObject {
        val meta = synchronized(this) {
            val loaded = ownedPartial(owner, id)
            require(partialFile(id).length() == loaded.getLong("size")) { "Файл передан не полностью" }
            check(committing.add(id)) { "Файл уже проверяется на ТВ" }
            loaded
        }
        return try {
            val actual = sha256(partialFile(id))
            // Metadata is read only from a file whose hash matched.
            val metadata = if (actual == meta.getString("sha256")) {
                ContentAudio.metadata(partialFile(id), meta.getString("mime"))
            } else JSONObject()
            synchronized(this) {
                val target = partialFile(id)
                // On a hash mismatch both partial files are deleted, so the next beginUpload
                // starts again from offset 0.
                if (actual != meta.getString("sha256")) {
                    target.delete()
                    partialMeta(id).delete()
                    throw IllegalArgumentException("Проверка целостности не пройдена. Передайте файл заново")
                }
                // The stored file gets a new random id. The upload id is kept under upload, so
                // beginUpload can recognise a retry of a finished transfer.
                val mediaId = UUID.randomUUID().toString()
                val destination = file(mediaId)
                Files.move(target.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
                val entry = JSONObject()
                    .put("id", mediaId).put("name", meta.getString("name")).put("mime", meta.getString("mime"))
                    .put("size", destination.length()).put("sha256", meta.getString("sha256"))
                    .put("upload", id).put("folder", "").put("createdAt", now())
                listOf("durationMs", "title", "artist").forEach { if (metadata.has(it)) entry.put(it, metadata.get(it)) }
                media[mediaId] = entry
                try {
                    persist()
                } catch (error: Exception) {
                    media.remove(mediaId)
                    destination.delete()
                    partialMeta(id).delete()
                    throw error
                }
                partialMeta(id).delete()
                publicMedia(entry)
            }
        } finally {
            synchronized(this) { committing.remove(id) }
        }
    }

    @Synchronized
    fun cancelUpload(owner: String, id: String) {
        // Refused while the upload is committing. ownedPartial checks the owner before either file
        // is deleted.
        check(id !in committing)
        ownedPartial(owner, id)
        partialFile(id).delete()
        partialMeta(id).delete()
    }

    @Synchronized
    fun clearIncomplete(): Int {
        var removed = 0
        directory.listFiles().orEmpty()
            .filter { it.extension == "upload" && it.nameWithoutExtension !in committing }
            .forEach {
                partialFile(it.nameWithoutExtension).delete()
                if (it.delete()) removed++
            }
        return removed
    }

    private fun ownedPartial(owner: String, uploadId: String): JSONObject {
        // Upload ids are 64 lowercase hex characters, the format that digest produces. Missing
        // metadata means the upload expired or was cancelled.
        require(uploadId.matches(Regex("[0-9a-f]{64}")))
        val metaFile = partialMeta(uploadId)
        check(metaFile.isFile) { "Передача истекла. Отправьте файл заново" }
        val meta = JSONObject(metaFile.readText())
        require(meta.getString("owner") == owner) { "Эта передача принадлежит другому телефону" }
        return meta
    }

    // Copies only the public fields and leaves out _trash, upload and sha256. durationMs, title
    // and artist are copied when present.
    private fun publicMedia(item: JSONObject): JSONObject = JSONObject()
        .put("id", item.getString("id"))
        .put("name", item.getString("name"))
        .put("mime", item.getString("mime"))
        .put("size", item.getLong("size"))
        .put("folder", item.optString("folder"))
        .put("createdAt", item.optLong("createdAt"))
        .put("type", ContentAudio.type(item.getString("mime")))
        .apply {
            listOf("durationMs", "title", "artist").forEach {
                if (item.has(it)) put(it, item.get(it))
            }
        }

    @Synchronized
    internal fun thumbnailFile(id: String): File {
        // mediaFile is called only for its checks, and the returned thumbnail path may not exist.
        mediaFile(id)
        return File(directory, "$id.thumb.jpg")
    }

    private fun file(id: String) = File(directory, "$id.media")
    private fun partialFile(id: String) = File(directory, "$id.part")
    private fun partialMeta(id: String) = File(directory, "$id.upload")
    // Returns one parsed object for each .upload file, including uploads that are being committed.
    private fun pendingMetadata() = directory.listFiles().orEmpty()
        .filter { it.extension == "upload" }
        .map { JSONObject(it.readText()) }

    @Synchronized
    fun cleanup() {
        runCatching { purgeExpiredTrash() }
        directory.listFiles().orEmpty().filter { it.extension == "upload" }.forEach { metadata ->
            if (metadata.nameWithoutExtension in committing) return@forEach
            val updated = runCatching { JSONObject(metadata.readText()).optLong("updated") }.getOrDefault(0L)
            // Metadata is stale when updated is missing or unreadable (0), older than 24 hours, or
            // more than 24 hours in the future. For example, updated 90,000,000 ms ago exceeds the
            // PARTIAL_TTL of 86,400,000, and both upload files are deleted.
            if (updated <= 0 || now() - updated > PARTIAL_TTL || updated > now() + PARTIAL_TTL) {
                partialFile(metadata.nameWithoutExtension).delete()
                metadata.delete()
            }
        }
        // Next it deletes orphan .part files, .media files not in media, and thumbnails and their
        // .tmp files for unknown ids.
        directory.listFiles().orEmpty()
            .filter { it.extension == "part" && !partialMeta(it.nameWithoutExtension).isFile }
            .forEach { it.delete() }
        directory.listFiles().orEmpty()
            .filter { it.extension == "media" && it.nameWithoutExtension !in media }
            .forEach { it.delete() }
        directory.listFiles().orEmpty()
            .filter { it.name.endsWith(".thumb.jpg") && it.name.removeSuffix(".thumb.jpg") !in media }
            .forEach { it.delete() }
        directory.listFiles().orEmpty()
            .filter { it.name.endsWith(".thumb.jpg.tmp") && it.name.removeSuffix(".thumb.jpg.tmp") !in media }
            .forEach { it.delete() }
    }

    // Writes all stored entries, trashed ones included, so trash markers survive a restart.
    private fun persist() {
        atomicWrite(manifest, JSONObject()
            .put("media", JSONArray(media.values.toList()))
            .put("playlists", JSONArray(playlists.values.toList())))
    }

    companion object {
        const val MAX_FILES = 64
        const val MAX_ENTRIES = 64
        const val MAX_BYTES = 2147483648L
        const val MAX_PLAYLISTS = 16
        const val MAX_PARTIALS = 8
        const val FREE_RESERVE = 64L * 1024 * 1024
        /**
         * 24 hours in milliseconds, the lifetime of an idle upload.
         */
        const val PARTIAL_TTL = 24L * 60 * 60 * 1000
        /**
         * 30 seconds, the undo window for trashed media.
         */
        const val TRASH_TTL = 30000L
        val CAPABILITIES = listOf(
            "library", "playlists", "resumable-upload", "thumbnails-v1", "media-metadata-v1",
            "seek-absolute-v1", "playback-resume-v1", "trusted-reconnect-v1", "favorite-play-v1",
            "picture-mode-v1", "library-bulk-v1", "library-trash-v1", "audio-library-v1",
            "playlist-music-v1", "playback-schedules-v1",
        )
        /**
         * A single daemon thread runs checkpoint writes one at a time and does not keep the
         * process alive.
         */
        private val checkpointWriter = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "braririo-playback-checkpoint").apply { isDaemon = true }
        }
        @Volatile private var instance: ContentLibrary? = null

        /**
         * A lazy singleton with double-checked locking: after the first call the volatile read
         * skips the lock. The library lives in a directory under the application files dir.
         */
        fun get(context: Context): ContentLibrary = instance ?: synchronized(this) {
            instance ?: ContentLibrary(File(context.applicationContext.filesDir, "content-library-v1"))
                .also { instance = it }
        }

        /**
         * Ids have 1 to 80 letters, digits, underscores or hyphens, so they never contain a path
         * separator.
         */
        fun validId(id: String) {
            require(id.matches(Regex("[A-Za-z0-9_-]{1,80}")))
        }

        /**
         * Control characters are dropped, the text is trimmed and cut to 96 characters, and a
         * blank result is refused.
         */
        fun cleanName(name: String): String {
            val clean = name.filterNot(Char::isISOControl).trim().take(96)
            require(clean.isNotEmpty()) { "Введите название" }
            return clean
        }

        /**
         * An empty result is allowed and means no folder. Names over 48 characters, names with a
         * slash or backslash, and . or .. are refused.
         */
        fun cleanFolder(name: String): String {
            val clean = name.filterNot(Char::isISOControl).trim()
            require(clean.length <= 48 && '/' !in clean && '\\' !in clean && clean != "." && clean != "..") {
                "Папка: название до 48 символов без слешей"
            }
            return clean
        }

        /**
         * Streams the file in 64 KiB chunks and returns 64 lowercase hex characters.
         */
        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val chunk = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    digest.update(chunk, 0, read)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        private fun digest(bytes: ByteArray) = MessageDigest.getInstance("SHA-256")
            .digest(bytes).joinToString("") { "%02x".format(it) }

        /**
         * Writes the full JSON to a sibling .tmp file, syncs it, and renames it over the target,
         * so readers see either the old or the new content. If the file system refuses an atomic
         * move, it falls back to a plain replacing move.
         */
        fun atomicWrite(file: File, value: JSONObject) {
            val temporary = File(file.parentFile, "${file.name}.tmp")
            temporary.outputStream().use {
                it.write(value.toString().toByteArray())
                it.fd.sync()
            }
            try {
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }
}
