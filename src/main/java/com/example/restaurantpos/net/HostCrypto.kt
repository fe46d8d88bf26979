/*
 * Host/client crypto: device tokens, request signatures (HMAC-SHA256 keyed by the token's hash, so
 * the host needs only the stored hash), and AES-GCM sealing keyed by SHA-256 of a key string. The
 * host seals backups with the stored hash; the client opens them with the raw token.
 */
package com.example.restaurantpos.net

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object HostCrypto {
    private val random = SecureRandom()
    private const val ONE_SHOT: Int = 1
    private const val STREAM: Int = 2
    private const val CHUNK = 64 * 1024

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    fun generateDeviceToken(): String = hex(ByteArray(32).also { random.nextBytes(it) })

    /** What the host stores for an issued token. */
    fun tokenHash(token: String): String =
        hex(MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.UTF_8)))

    fun sign(token: String, ts: Long, nonce: String, method: String, path: String, query: String = ""): String =
        signWithHash(tokenHash(token), ts, nonce, method, path, query)

    fun signWithHash(hash: String, ts: Long, nonce: String, method: String, path: String, query: String = ""): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(hash.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        return hex(mac.doFinal("$ts\n$nonce\n${method.uppercase()}\n$path\n$query".toByteArray(Charsets.UTF_8)))
    }

    private fun key(keyString: String) =
        SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(keyString.toByteArray(Charsets.UTF_8)), "AES")

    private fun cipher(mode: Int, keyString: String, iv: ByteArray, aad: ByteArray? = null): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, key(keyString), GCMParameterSpec(128, iv))
            aad?.let { updateAAD(it) }
        }

    /** [1][12-byte IV][ciphertext+tag]. */
    fun seal(keyString: String, plain: ByteArray): ByteArray {
        val iv = ByteArray(12).also { random.nextBytes(it) }
        return byteArrayOf(ONE_SHOT.toByte()) + iv + cipher(Cipher.ENCRYPT_MODE, keyString, iv).doFinal(plain)
    }

    /** Throws on a wrong key or tampered bytes. */
    fun open(keyString: String, sealed: ByteArray): ByteArray {
        require(sealed.size > 13 && sealed[0].toInt() == ONE_SHOT) { "not a sealed payload" }
        return cipher(Cipher.DECRYPT_MODE, keyString, sealed.copyOfRange(1, 13)).doFinal(sealed, 13, sealed.size - 13)
    }

    /** [2][8-byte prefix] then chunks [len][ciphertext+tag]; IV = prefix + index, AAD = last flag. */
    fun sealStream(keyString: String, input: InputStream, output: OutputStream) {
        val out = DataOutputStream(output)
        val prefix = ByteArray(8).also { random.nextBytes(it) }
        out.write(STREAM); out.write(prefix)
        val buf = ByteArray(CHUNK)
        var index = 0
        var n = input.readNBytes(buf, 0, CHUNK)
        while (true) {
            val next = if (n == CHUNK) input.readNBytes(CHUNK) else ByteArray(0)
            val last = next.isEmpty()
            val iv = prefix + java.nio.ByteBuffer.allocate(4).putInt(index++).array()
            val enc = cipher(Cipher.ENCRYPT_MODE, keyString, iv, byteArrayOf(if (last) 1 else 0)).doFinal(buf, 0, n)
            out.writeInt(enc.size); out.write(enc)
            if (last) break
            next.copyInto(buf); n = next.size
        }
        out.flush()
    }

    /** Opens either format with the raw token (keyed by its hash, as the host sealed it). */
    fun openStreamAuto(token: String, input: InputStream, output: OutputStream) {
        val keyString = tokenHash(token)
        val inp = DataInputStream(input)
        when (inp.read()) {
            ONE_SHOT -> output.write(open(keyString, byteArrayOf(ONE_SHOT.toByte()) + inp.readBytes()))
            STREAM -> {
                val prefix = ByteArray(8).also { inp.readFully(it) }
                var index = 0
                while (true) {
                    val enc = ByteArray(inp.readInt()).also { inp.readFully(it) }
                    val iv = prefix + java.nio.ByteBuffer.allocate(4).putInt(index++).array()
                    val plain = runCatching { cipher(Cipher.DECRYPT_MODE, keyString, iv, byteArrayOf(1)).doFinal(enc) }.getOrNull()
                    if (plain != null) { output.write(plain); break }
                    output.write(cipher(Cipher.DECRYPT_MODE, keyString, iv, byteArrayOf(0)).doFinal(enc))
                }
            }
            else -> throw IllegalArgumentException("unknown sealed format")
        }
        output.flush()
    }
}
