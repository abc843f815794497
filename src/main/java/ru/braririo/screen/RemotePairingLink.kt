package ru.braririo.screen

import java.net.URI

object RemotePairingLink {
    private val codePattern = Regex("[A-HJ-NP-Z2-9]{12}")

    fun create(origin: String, code: String, allowLocal: Boolean = false): String? =
        code.takeIf(codePattern::matches)?.let { canonicalOrigin(origin, allowLocal)?.plus("/#code=$code") }

    fun codeFromLink(raw: String, expectedOrigin: String, allowLocal: Boolean = false): String? {
        if (!plainUrl(raw, 1024)) return null
        val expected = canonicalOrigin(expectedOrigin, allowLocal) ?: return null
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        if (uri.isOpaque || uri.rawUserInfo != null || uri.rawQuery != null || uri.rawPath != "/") return null
        if (canonicalOrigin("${uri.scheme}://${uri.rawAuthority}", allowLocal) != expected) return null
        return uri.rawFragment?.takeIf { it.startsWith("code=") }?.substring(5)?.takeIf(codePattern::matches)
    }

    /**
     * Rejects '%' and backslashes, so no percent-encoded text reaches URI parsing.
     */
    private fun plainUrl(value: String, maxLength: Int) =
        value.length in 1..maxLength && value.none { it.isWhitespace() || it.isISOControl() || it == '%' || it == '\\' }

    private fun canonicalOrigin(value: String, allowLocal: Boolean): String? {
        if (!plainUrl(value, 512)) return null
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        // Requiring the raw authority to equal the host plus any explicit port rejects forms the
        // host check alone would miss.
        if (uri.isOpaque || uri.host.isNullOrBlank() ||
            uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null ||
            uri.rawPath !in setOf("", "/") || uri.port !in -1..65535 || uri.port == 0 ||
            uri.rawAuthority != uri.host + if (uri.port != -1) ":${uri.port}" else "") return null
        // Plain http is accepted only for a local development server
        val local = allowLocal && uri.scheme == "http" && uri.port == 48740 &&
            uri.host in setOf("127.0.0.1", "10.0.2.2")
        if (uri.scheme != "https" && !local) return null
        val port = if (uri.scheme == "https" && uri.port == 443) -1 else uri.port
        return runCatching { URI(uri.scheme, null, uri.host.lowercase(), port, null, null, null).toASCIIString() }.getOrNull()
    }
}
