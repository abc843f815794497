package ru.braririo.screen

import android.content.Intent
import android.net.Uri
import android.os.Build

object MediaShareIntent {
    fun uris(intent: Intent): List<Uri> {
        require(intent.action in setOf(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)) {
            "Откройте фото или видео и выберите «Поделиться → ВЕДРО»"
        }
        // The linked set keeps insertion order and absorbs a URI that arrives in both EXTRA_STREAM
        // and ClipData.
        val uris = linkedSetOf<Uri>()
        if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            // The typed getter exists only from API 33; older releases need the deprecated untyped
            // one.
            val streams = if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            }
            if (streams != null) {
                // Each source is capped separately and the merged set again, so 15 streams plus 10
                // new clip URIs pass here but fail at 25.
                require(streams.size <= 20) { "За один раз можно отправить не больше 20 файлов" }
                uris += streams
            }
        } else {
            val stream = if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION") intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            }
            if (stream != null) uris += stream
        }
        // Android может сохранить исходный поток и в ClipData; дедуплицируем стабильные URI.
        intent.clipData?.let { clip ->
            require(clip.itemCount <= 20) { "За один раз можно отправить не больше 20 файлов" }
            for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let(uris::add)
        }
        // The set already holds no duplicates, so this only turns it into a List in the same
        // order.
        val result = uris.distinct()
        require(result.isNotEmpty()) { "В сообщении нет фото или видео" }
        require(result.size <= 20) { "За один раз можно отправить не больше 20 файлов" }
        require(result.all { it.scheme == "content" && !it.authority.isNullOrBlank() }) {
            "Поделитесь файлом через галерею или файловый менеджер"
        }
        return result
    }
}
