/*
 * Keeps an ordered list of media transfer jobs for saved TV devices, each held as a JSONObject and
 * rewritten to a queue.json manifest in one private directory after each change. A worker takes
 * the first queued job with claimReady, then changes it only through updateActive using the
 * revision it was given. Every pause, cancel, retry or resume bumps that revision, so active and
 * updateActive reject callbacks from earlier attempts. Methods that touch the job list are
 * synchronized on the instance. snapshot, get, claimReady and ready hand out copies, while update
 * and updateActive pass the live object to the action.
 */
package ru.braririo.screen

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Пользовательская очередь передачи; состояние живёт в приватном JSON. */
class MediaTransferQueue(private val directory: File) {
  /**
   * The whole manifest is replaced through ContentLibrary.atomicWrite on every persist call.
   */
  private val manifest = File(directory, "queue.json")
  /**
   * List order is queue order: claimReady and ready take the first queued entry, and move swaps
   * entries.
   */
  private val jobs = mutableListOf<JSONObject>()

  init {
    // If the directory cannot be created, check throws IllegalStateException from the constructor.
    check(directory.isDirectory || directory.mkdirs())
    if (manifest.isFile) {
      // A malformed manifest, or one without a "jobs" array, makes the constructor throw
      // JSONException.
      val source = JSONObject(manifest.readText()).getJSONArray("jobs")
      require(source.length() <= MAX_JOBS)
      for (index in 0 until source.length()) {
        val job = source.getJSONObject(index)
        ContentLibrary.validId(job.getString("id"))
        // Прерванные передачи после перезапуска ставятся на паузу; возобновление требует явного выбора пользователя.
        if (job.getString("state") in setOf("queued", "preparing", "sending", "retrying")) {
          job.put("state", "paused").put("message", "Передача прервана. Нажмите «Продолжить очередь»")
        }
        jobs.add(job)
      }
      // Writes back the paused states so the manifest matches memory after a restart.
      persist()
    }
    // Deletes any .bin file whose name is not a loaded job id. With no manifest this deletes every
    // .bin file.
    directory.listFiles().orEmpty().filter {
      it.extension == "bin" && it.nameWithoutExtension !in jobs.map { job -> job.getString("id") }.toSet()
    }.forEach(File::delete)
    // Prepared .share files not adopted before a restart are always discarded.
    directory.listFiles().orEmpty().filter { it.extension == "share" }.forEach(File::delete)
  }

  /**
   * Each JSONObject is copied through its string form, so callers cannot alter queued jobs.
   */
  @Synchronized fun snapshot(): List<JSONObject> = jobs.map { JSONObject(it.toString()) }
  @Synchronized fun get(id: String): JSONObject? = jobs.firstOrNull { it.getString("id") == id }?.let { JSONObject(it.toString()) }

  @Throws(IOException::class, JSONException::class)
  @Synchronized fun enqueue(device: SavedDevice, uri: String, name: String, mime: String): String {
    // Finished jobs still count toward the limit: with 20 done jobs, enqueue fails until
    // clearFinished runs.
    check(jobs.size < MAX_JOBS) { "В очереди не более $MAX_JOBS файлов. Очистите завершённые" }
    require(mime in ContentWire.mediaTypes)
    val id = UUID.randomUUID().toString()
    jobs.add(JSONObject()
      .put("id", id).put("tvId", device.id).put("tvName", device.name).put("host", device.host)
      .put("uri", uri).put("name", ContentLibrary.cleanName(name)).put("mime", mime)
      .put("state", "queued").put("message", "В очереди").put("size", 0L).put("sent", 0L).put("speed", 0L))
    persist()
    return id
  }

  /**
   * Атомарно переносит каждый подготовленный файл из временного общего каталога во владение очереди. Если любой
   * перенос или запись manifest не прошли, уже перемещённые задания и файлы аккуратно возвращаются назад.
   */
  @Throws(IOException::class, JSONException::class)
  @Synchronized fun adoptShared(device: SavedDevice, prepared: List<PreparedSharedMedia>): List<String> {
    // The same 20-job limit applies here: with 18 jobs queued, a batch of 3 is rejected as a
    // whole.
    require(prepared.isNotEmpty() && prepared.size <= MAX_JOBS)
    check(jobs.size + prepared.size <= MAX_JOBS) { "Очередь заполнена. Очистите завершённые передачи" }
    require(prepared.map { it.id }.distinct().size == prepared.size)
    // All checks run before any rename, so a failed check leaves both the files and the list
    // untouched.
    val newJobs = prepared.map { media ->
      ContentLibrary.validId(media.id)
      require(jobs.none { it.getString("id") == media.id })
      // The hash must be exactly 64 lowercase hex characters, and the size must lie in
      // 1..ContentWire.MAX_MEDIA.
      require(media.mime in ContentWire.mediaTypes && media.size in 1L..ContentWire.MAX_MEDIA && media.sha256.matches(Regex("[0-9a-f]{64}")))
      // The shared file must exist and its length must equal the declared size, byte for byte.
      check(sharedFile(media.id).isFile && sharedFile(media.id).length() == media.size) { "Подготовленный файл недоступен. Поделитесь им заново" }
      JSONObject()
        .put("id", media.id).put("tvId", device.id).put("tvName", device.name).put("host", device.host)
        .put("uri", file(media.id).toURI().toString()).put("name", ContentLibrary.cleanName(media.name))
        .put("mime", media.mime).put("state", "queued").put("message", "В очереди")
        .put("size", media.size).put("sha256", media.sha256).put("sent", 0L).put("speed", 0L)
    }
    // Records only the ids that were actually renamed, so the rollback reverses just those files.
    val moved = mutableListOf<String>()
    try {
      prepared.forEach { media ->
        check(sharedFile(media.id).renameTo(file(media.id))) { "Не удалось сохранить выбранный файл" }
        moved.add(media.id)
      }
      jobs.addAll(newJobs)
      persist()
      return prepared.map { it.id }
    } catch (error: Exception) {
      // Removes the new jobs in case the failure came from persist after addAll, then moves the
      // files back to .share.
      jobs.removeAll { job -> prepared.map { it.id }.contains(job.optString("id")) }
      moved.forEach { id -> file(id).renameTo(sharedFile(id)) }
      throw error
    }
  }

  @Throws(JSONException::class)
  @Synchronized fun update(id: String, durable: Boolean = true, action: (JSONObject) -> Unit) {
    // Unknown ids and cancelled jobs are skipped silently, and nothing is persisted for them.
    jobs.firstOrNull { it.getString("id") == id && it.getString("state") != "cancelled" }?.also {
      action(it)
      if (durable) persist()
    }
  }

  @Synchronized fun claimReady(): JSONObject? = jobs.firstOrNull { it.optString("state") == "queued" }?.also {
    // Каждый захват получает свой номер; старый host-обработчик не может затереть новую попытку того же задания.
    it.put("revision", it.optLong("revision") + 1).put("state", "preparing")
    persist()
  }?.let { JSONObject(it.toString()) }

  /**
   * Returns false once any control action has bumped the revision or moved the job out of ACTIVE.
   */
  @Synchronized fun active(id: String, revision: Long): Boolean =
    jobs.any { it.optString("id") == id && it.optLong("revision") == revision && it.optString("state") in ACTIVE }

  /** Изменяет только захватившую попытку; при durable=false manifest не записывается. */
  fun updateActive(id: String, revision: Long, durable: Boolean = true, action: (JSONObject) -> Unit): Boolean {
    synchronized(this) {
      val job = jobs.firstOrNull {
        it.optString("id") == id && it.optLong("revision") == revision && it.optString("state") in ACTIVE
      } ?: return false
      action(job)
      // With durable=false the change lives only in memory until the next persisting call writes
      // the whole list.
      if (durable) persist()
      return true
    }
  }

  /**
   * Pause and cancel work from any non-terminal state, including active ones. Retry only accepts
   * paused or error.
   */
  @Synchronized fun pause(id: String) = control(id, "paused", "Приостановлено вами") { it !in TERMINAL }
  @Synchronized fun cancel(id: String) = control(id, "cancelled", "Отменено") { it !in TERMINAL }
  @Synchronized fun retry(id: String) = control(id, "queued", "В очереди") { it in setOf("paused", "error") }

  private fun control(id: String, state: String, message: String, allowed: (String) -> Boolean): Boolean {
    val job = jobs.firstOrNull { it.optString("id") == id && allowed(it.optString("state")) } ?: return false
    // Новое управление инвалидирует все callback'и, начатые до нажатия кнопки.
    job.put("revision", job.optLong("revision") + 1).put("state", state).put("message", message).put("speed", 0)
    persist(); return true
  }

  /** Двигает только ожидающую попытку. */
  @Synchronized fun move(id: String, delta: Int): Boolean {
    require(delta in setOf(-1, 1))
    // Only jobs that are neither terminal nor active can be moved.
    val index = jobs.indexOfFirst { it.optString("id") == id && it.optString("state") !in TERMINAL && it.optString("state") !in ACTIVE }
    if (index < 0) return false
    val pendingIndexes = jobs.indices.filter { jobs[it].optString("state") !in TERMINAL && jobs[it].optString("state") !in ACTIVE }
    // Example: for [A done, B queued, C sending, D paused] the pending indexes are [1, 3]. move(B,
    // +1) swaps B with D. move(B, -1) finds no neighbour and returns false.
    val target = pendingIndexes.getOrNull(pendingIndexes.indexOf(index) + delta) ?: return false
    Collections.swap(jobs, index, target)
    persist()
    return true
  }

  @Synchronized fun resume() {
    // Requeues paused and failed jobs with a new revision, leaving the other states alone.
    jobs.filter { it.getString("state") in setOf("paused", "error") }.forEach {
      it.put("revision", it.optLong("revision") + 1).put("state", "queued").put("message", "В очереди").put("speed", 0)
    }
    persist()
  }

  /** Ставит на паузу активные передачи с указанным сообщением. */
  @Synchronized fun pauseActive(message: String) {
    jobs.filter { it.getString("state") in ACTIVE }.forEach {
      it.put("revision", it.optLong("revision") + 1).put("state", "paused").put("message", message).put("speed", 0)
    }
    persist()
  }

  /** Ставит на паузу все незавершённые передачи. */
  @Synchronized fun pausePending(message: String) {
    // Unlike pauseActive, this also pauses queued, error and already paused jobs.
    jobs.filter { it.getString("state") !in TERMINAL }.forEach {
      it.put("revision", it.optLong("revision") + 1).put("state", "paused").put("message", message).put("speed", 0)
    }
    persist()
  }

  @Synchronized fun cancelAll() {
    jobs.filter { it.getString("state") !in TERMINAL }.forEach {
      it.put("revision", it.optLong("revision") + 1).put("state", "cancelled").put("message", "Отменено").put("speed", 0)
    }
    persist()
  }

  /** Удаляет завершённые задания и возвращает URI, которые больше не принадлежат ни одному незавершённому заданию. */
  @Synchronized fun clearFinished(): List<String> {
    // Example: removing done job X with uri U returns U unless a queued job still uses U.
    val removed = jobs.filter { it.getString("state") in TERMINAL }
    // Deletes the owned .bin copy for each removed job. Jobs created by enqueue have no such file.
    removed.forEach { file(it.getString("id")).delete() }
    jobs.removeAll { it.getString("state") in TERMINAL }
    persist()
    return removed.map { it.getString("uri") }.distinct()
      .filter { uri -> jobs.none { it.getString("uri") == uri && it.getString("state") !in TERMINAL } }
  }

  /**
   * Works like claimReady but neither claims the job nor bumps its revision.
   */
  @Synchronized fun ready(): JSONObject? = jobs.firstOrNull { it.getString("state") == "queued" }?.let { JSONObject(it.toString()) }
  /**
   * The id is validated before it becomes part of a path.
   */
  fun file(id: String): File { ContentLibrary.validId(id); return File(directory, "$id.bin") }
  fun sharedFile(id: String): File { ContentLibrary.validId(id); return File(directory, "$id.share") }
  /**
   * Counts bytes on disk for both adopted and not-yet-adopted files. It reads the directory
   * without taking the lock.
   */
  fun usedBytes(): Long = directory.listFiles().orEmpty().filter { it.extension in setOf("bin", "share") }.sumOf { it.length() }

  private fun persist() = ContentLibrary.atomicWrite(manifest, JSONObject().put("jobs", JSONArray(jobs)))

  companion object {
    const val MAX_JOBS = 20
    val TERMINAL = setOf("done", "cancelled")
    val ACTIVE = setOf("preparing", "sending", "retrying")
    @Volatile private var instance: MediaTransferQueue? = null
    // Double-checked creation of one shared instance, built with applicationContext rather than
    // the passed context.
    fun get(context: Context): MediaTransferQueue = instance ?: synchronized(this) {
      instance ?: MediaTransferQueue(File(context.applicationContext.filesDir, "media-transfer-v1")).also { instance = it }
    }
  }
}
