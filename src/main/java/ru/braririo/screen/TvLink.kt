/*
 * Opens a TLS connection to a television and runs a handshake on it. The phone sends a magic
 * number, a protocol version and its own cleaned-up name, then receives a 32-byte nonce. It
 * replies with its public key and a signature over the nonce, the server certificate fingerprint
 * and that name. If the TV accepts, the TV is saved under its fingerprint and a TvLink is
 * returned. On that link, each request writes an int opcode and then blocks until it has read one
 * reply from the same buffered streams.
 */
package ru.braririo.screen

import android.content.Context
import android.os.Build
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.cert.X509Certificate
import javax.net.ssl.SSLSocket
import org.json.JSONObject

class TvLink(
    val socket: SSLSocket,
    val input: DataInputStream,
    val output: DataOutputStream,
    val remembered: Boolean = false,
) : Closeable {
    override fun close() {
        // Errors while closing are swallowed, so close never throws.
        runCatching { socket.close() }
    }

    fun status(): JSONObject {
        output.writeInt(ContentWire.STATUS)
        output.flush()
        // The status reply arrives as a writeUTF string, not through ContentWire.readJson like the
        // other two requests.
        return JSONObject(input.readUTF())
    }

    fun library(): JSONObject {
        output.writeInt(ContentWire.LIBRARY_GET)
        output.flush()
        return ContentWire.readJson(input)
    }

    fun contentCommand(command: JSONObject): JSONObject {
        output.writeInt(ContentWire.LIBRARY_COMMAND)
        // The opcode and the command body are not flushed separately, so one flush sends them
        // together.
        ContentWire.writeJson(output, command)
        output.flush()
        return ContentWire.readJson(input)
    }

    companion object {
        fun connect(
            context: Context,
            device: SavedDevice,
            trustedOnly: Boolean = false,
            opened: (SSLSocket) -> Unit = {},
        ): TvLink {
            // The socket is opened outside the try block, so any later handshake failure reaches
            // the catch below, which closes it.
            val socket = LocalTls.connect(device.host, device.id, ContentWire.PORT)
            try {
                opened(socket)
                val output = DataOutputStream(BufferedOutputStream(socket.outputStream))
                val input = DataInputStream(BufferedInputStream(socket.inputStream))
                // Control characters are removed and the name is capped at 64 characters. The
                // exact string that is sent is also the one signed in the transcript, so both
                // sides sign and check the same value.
                val name = "${Build.MANUFACTURER} ${Build.MODEL}".filter { !it.isISOControl() }.take(64)
                output.writeInt(ContentWire.MAGIC)
                // trustedOnly only changes the version number announced to the TV.
                output.writeInt(if (trustedOnly) ContentWire.TRUSTED_VERSION else ContentWire.VERSION)
                output.writeUTF(name)
                output.flush()
                // readFully blocks until all 32 bytes arrive, or throws if the stream ends first.
                val nonce = ByteArray(32).also(input::readFully)
                // The signature covers this certificate's fingerprint, which binds the proof to
                // the TLS peer actually reached.
                val serverCertificate = socket.session.peerCertificates.first() as X509Certificate
                val fingerprint = LocalTls.fingerprint(serverCertificate)
                val key = DeviceIdentity.phone()
                DeviceAuth.writeBytes(output, key.public.encoded)
                DeviceAuth.writeBytes(
                    output,
                    DeviceAuth.sign(
                        key.private,
                        DeviceAuth.transcript(nonce, fingerprint, name),
                    ),
                )
                output.flush()
                // The first boolean is the TV's verdict. A rejection throws here, and the catch
                // then closes the socket.
                if(!input.readBoolean())error("Подключение отклонено на ТВ")
                // The second boolean becomes the link's remembered flag.
                val paired = input.readBoolean()
                val televisionName = input.readUTF()
                    .filter { !it.isISOControl() }
                    .take(64)
                val devices = DeviceStore(context, "televisions")
                // The TV is stored under the certificate fingerprint, not under device.id. An
                // existing entry keeps its saved name and bluetooth value, and only the host is
                // refreshed.
                val current = devices.list().firstOrNull { it.id == fingerprint }
                devices.save(
                    SavedDevice(
                        id = fingerprint,
                        name = current?.name ?: televisionName.ifBlank { "Телевизор" },
                        host = device.host,
                        bluetooth = current?.bluetooth.orEmpty(),
                    ),
                )
                // The 15-second read timeout applies only after the handshake. Handshake reads use
                // whatever timeout the socket already had.
                socket.soTimeout = 15_000
                return TvLink(socket, input, output, paired)
            } catch (error: Exception) {
                socket.close()
                throw error
            }
        }
    }
}
