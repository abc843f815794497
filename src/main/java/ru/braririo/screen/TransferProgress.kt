/*
 * Formats transfer progress as Russian status text: percent, sizes in whole MiB, and speed and
 * remaining time for one transfer, or totals over a list of JSON job records.
 */
package ru.braririo.screen

import org.json.JSONObject

object TransferProgress {
    /**
     * sent is clamped to 0..total, so 150 of 100 gives 100, and a non-positive total gives 0
     * instead of dividing by zero.
     */
    fun percent(sent: Long, total: Long): Int = if (total <= 0) 0 else (sent.coerceIn(0, total) * 100 / total).toInt()

    fun detail(sent: Long, total: Long, bytesPerSecond: Long): String {
        val base = "${percent(sent, total)}% · ${sent.coerceAtLeast(0) / 1024 / 1024} / ${total.coerceAtLeast(0) / 1024 / 1024} МБ"
        if (bytesPerSecond <= 0) return base
        // Remaining bytes divided by speed, in whole seconds. For example, 10 MiB left at 100
        // KiB/s gives 102 s, shown as 1 мин 42 с.
        val seconds = (total - sent).coerceAtLeast(0) / bytesPerSecond
        val eta = if (seconds >= 60) "${seconds / 60} мин ${seconds % 60} с" else "$seconds с"
        return "$base · ${bytesPerSecond / 1024} КБ/с · осталось ~$eta"
    }

    fun aggregate(jobs: List<JSONObject>): String {
        // Cancelled jobs are left out of every count and sum.
        val active = jobs.filter { it.optString("state") != "cancelled" }
        val done = active.count { it.optString("state") == "done" }
        val totalSize = active.sumOf { it.optLong("size").coerceAtLeast(0L) }
        // Each job's sent value is clamped to its own size, so one overshooting job cannot push
        // the total past 100%.
        val sentSize = active.sumOf { it.optLong("sent").coerceIn(0L, it.optLong("size").coerceAtLeast(0L)) }
        // Unfinished jobs without a known size would make the percent misleading, so their count
        // replaces it in the suffix.
        val unknown = active.count { it.optLong("size") <= 0L && it.optString("state") != "done" }
        val suffix = if (unknown > 0) " · размер ещё $unknown файлов уточняется" else " · ${percent(sentSize, totalSize)}%"
        return "Завершено $done из ${active.size} · ${sentSize / 1024 / 1024} / ${totalSize / 1024 / 1024} МБ$suffix"
    }
}
