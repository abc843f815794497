/*
 * Turns a connection failure into a Russian message for the user. It first checks the cause chain
 * for a certificate-mismatch marker and then checks the exception type. The stage separates an
 * approval timeout from other timeouts.
 */
package ru.braririo.screen

import java.io.EOFException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import javax.net.ssl.SSLException

object ConnectionErrors {
    fun message(error: Exception, stage: ConnectionStage): String {
        // The marker may sit in any nested cause, so the whole chain is walked, not just the top
        // exception.
        if (generateSequence<Throwable>(error) { it.cause }.any { it.message?.contains("BRARIRIO_CERTIFICATE_MISMATCH") == true }) {
            return "Код телевизора изменился или введён неверно. Отсканируйте QR-код заново"
        }
        if (error is SocketTimeoutException && stage == ConnectionStage.TV_APPROVAL) {
            return "Телевизор не получил подтверждение за 60 секунд. Подключитесь снова и нажмите «Разрешить» на ТВ"
        }
        if (error is SocketTimeoutException) {
            return "Телевизор не отвечает. Проверьте IP, общую сеть Wi-Fi и изоляцию устройств в роутере"
        }
        if (error is ConnectException) {
            return "Приёмник недоступен. Откройте ВЕДРО Экран на телевизоре и проверьте его IP"
        }
        // This check comes after ConnectException, which extends SocketException and would
        // otherwise get this message.
        if (error is NoRouteToHostException || error is SocketException) {
            return "Нет сетевого соединения с ТВ. Проверьте домашнюю сеть и доступ к локальной сети в VPN"
        }
        if (error is EOFException) {
            return "Телевизор закрыл соединение. Обновите оба приложения до 0.4.0 и подключитесь заново"
        }
        if (error is SSLException) {
            return "Не удалось проверить защищённое соединение. Перезапустите приложение на ТВ и отсканируйте новый QR-код"
        }
        // Falls back to the exception's own message, and then to a generic one.
        return error.message ?: "Подключение не удалось. Проверьте сеть и перезапустите приёмник"
    }
}
