/*
 * Validates a server address into a canonical origin of scheme, lowercase host and port, then
 * checks later addresses against it. parse accepts only HTTPS, or plain HTTP to two loopback hosts
 * on one port when local debug is allowed. It rejects paths, queries, fragments, user info and
 * backslashes. allowsResource compares each address's parts with the stored origin.
 * allowsNavigation further demands an empty or root path, or else a pairing link for this origin.
 */
package ru.braririo.screen

import java.net.URI

/** The one validated controller identity; its string form never collapses different servers. */
class RemoteControllerOrigin private constructor(
    val value: String,
    private val allowLocalDebug: Boolean,
) {
    val page: String get() = value + "/"

    /**
     * Precedence groups this as (allowed resource and root path) or pairing link.
     */
    fun allowsNavigation(address: String): Boolean =
        allowsResource(address) && runCatching { URI(address).rawPath in setOf("", "/") }.getOrDefault(false) ||
            RemotePairingLink.codeFromLink(address, value, allowLocalDebug) != null

    fun allowsResource(address: String): Boolean = runCatching {
        val uri = URI(address)
        val base = URI(value)
        uri.scheme == base.scheme &&
            uri.host?.lowercase() == base.host &&
            normalizedPort(uri.port) == normalizedPort(base.port) &&
            uri.rawUserInfo == null &&
            uri.rawQuery == null &&
            uri.rawFragment == null &&
            !uri.isOpaque &&
            '\\' !in address
    }.getOrDefault(false)

    companion object {
        fun parse(input: String, allowLocalDebug: Boolean = false): RemoteControllerOrigin {
            require(input.length in 1..512 && input == input.trim() && input.none { it.isWhitespace() || it.isISOControl() }) {
                "Введите HTTPS-адрес сервера без пробелов"
            }
            val uri = try {
                URI(input)
            } catch (_: Exception) {
                throw IllegalArgumentException("Неверный адрес сервера")
            }
            // The debug exception needs the flag, http, one of the two loopback addresses and port
            // 48740, all together.
            val localDebug = allowLocalDebug &&
                uri.scheme == "http" &&
                uri.host in setOf("10.0.2.2", "127.0.0.1") &&
                uri.port == 48740
            val schemeAllowed = uri.scheme == "https" || localDebug
            require(
                schemeAllowed &&
                    !uri.host.isNullOrBlank() &&
                    !uri.isOpaque &&
                    uri.rawUserInfo == null &&
                    uri.rawQuery == null &&
                    uri.rawFragment == null &&
                    uri.rawPath in setOf("", "/") &&
                    uri.port in -1..65535 &&
                    uri.port != 0 &&
                    '\\' !in input
            ) { "Нужен адрес вида https://server.example — без пути, кода и параметров" }
            val host = requireNotNull(uri.host).lowercase()
            val value = URI(uri.scheme, null, host, normalizedPort(uri.port), null, null, null).toASCIIString()
            return RemoteControllerOrigin(value, allowLocalDebug)
        }

        // Port 443 is treated the same as no explicit port.
        private fun normalizedPort(port: Int): Int = if (port == 443) -1 else port
    }
}
