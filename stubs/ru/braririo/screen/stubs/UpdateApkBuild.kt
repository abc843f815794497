// Stand-in for the release build of the app's next version: aapt packages the app's own manifest
// and resources under a role's package name and version, and a release key made here signs the
// APK with APK Signature Scheme v2 (the scheme Android requires from apps targeting API 30+).
package ru.braririo.screen.stubs

import java.io.File
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

object UpdateApkBuild {
    private val key = keyPair()
    val certificate = certificate(key, "CN=BRARIRIO release")

    fun apk(dir: File, packageName: String, code: Long, name: String): File {
        val unsigned = File(dir, "$packageName-$code.zip")
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "--rename-manifest-package", packageName,
            "--version-code", "$code", "--version-name", name, "--replace-version", "-F", unsigned.path)
            .redirectErrorStream(true).start()
        val output = aapt.inputStream.readBytes()
        check(aapt.waitFor() == 0) { String(output) }
        return File(dir, "$packageName-$code.apk").apply { writeBytes(signV2(unsigned.readBytes())) }
    }

    private fun signV2(zip: ByteArray): ByteArray {
        // aapt writes no archive comment, so the end of central directory record is the last 22 bytes.
        val end = zip.size - 22
        val directory = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN).getInt(end + 16)
        val sections = listOf(zip.copyOfRange(0, directory), zip.copyOfRange(directory, end), zip.copyOfRange(end, zip.size))
        // Entries, central directory and end record are digested in 1 MiB chunks; the end record as it
        // stands already points at the place the signing block goes, as the scheme asks.
        val chunks = sections.flatMap { section -> (section.indices step CHUNK).map { section.copyOfRange(it, minOf(section.size, it + CHUNK)) } }
        val digest = sha256(byteArrayOf(0x5a) + int(chunks.size) + chunks.fold(ByteArray(0)) { all, chunk -> all + sha256(byteArrayOf(0xa5.toByte()) + int(chunk.size) + chunk) })
        val signed = prefixed(prefixed(int(ECDSA_SHA256) + prefixed(digest))) + prefixed(prefixed(certificate.encoded)) + prefixed(ByteArray(0))
        val signature = Signature.getInstance("SHA256withECDSA").run { initSign(key.private); update(signed); sign() }
        val signer = prefixed(signed) + prefixed(prefixed(int(ECDSA_SHA256) + prefixed(signature))) + prefixed(key.public.encoded)
        val pair = long(4L + 4 + signer.size + 4) + int(V2_BLOCK) + prefixed(prefixed(signer))
        val size = pair.size + 8L + 16
        val block = long(size) + pair + long(size) + "APK Sig Block 42".toByteArray()
        val moved = sections[2].copyOf().also { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).putInt(16, directory + block.size) }
        return sections[0] + block + sections[1] + moved
    }

    private const val CHUNK = 1 shl 20
    private const val ECDSA_SHA256 = 0x0201
    private const val V2_BLOCK = 0x7109871a
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
    private fun int(value: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()
    private fun long(value: Long) = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array()
    private fun prefixed(bytes: ByteArray) = int(bytes.size) + bytes

    internal fun keyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    internal fun certificate(key: KeyPair, subject: String, ip: String? = null): X509Certificate {
        val name = X500Name(subject)
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now - 60_000), Date(now + 86_400_000), name, key.public)
        ip?.let { builder.addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.iPAddress, it))) }
        return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(key.private)))
    }
}
