/*
 * Hashes and checks staff PINs. New hashes use PBKDF2-HMAC-SHA256 with a fresh random 16-byte
 * salt, 120,000 iterations and a 256-bit key, stored as a prefixed string of hex salt and hex
 * hash. verify re-derives the key with the stored salt and compares the bytes.
 */
package com.example.restaurantpos.data

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object Security {
    private const val ITERATIONS = 120_000
    private const val KEY_BITS = 256
    private const val SALT_BYTES = 16
    /**
     * Length of a SHA-256 digest in hex: 32 bytes at two characters each.
     */
    private const val LEGACY_HEX_LEN = 64
    private const val PBKDF2_ALGO = "PBKDF2WithHmacSHA256"

    /** Hash a PIN for storage. Format: "pbkdf2:<saltHex>:<hashHex>". */
    fun hash(pin: String): String {
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val derived = pbkdf2(pin, salt)
        return "pbkdf2:${salt.toHex()}:${derived.toHex()}"
    }

    /** Verify a PIN against a stored value, supporting both PBKDF2 and the legacy unsalted SHA-256. */
    fun verify(pin: String, stored: String): Boolean {
        return if (stored.startsWith("pbkdf2:")) {
            val parts = stored.split(":")
            // A stored value with extra or missing colon-separated parts is rejected rather than
            // partly parsed.
            if (parts.size != 3) return false
            val salt = parts[1].fromHex() ?: return false
            val expected = parts[2].fromHex() ?: return false
            pbkdf2(pin, salt).contentEquals(expected)
        } else if (stored.length == LEGACY_HEX_LEN) {
            // Legacy unsalted SHA-256 hex digest.
            legacyHash(pin) == stored
        } else false
    }

    private fun pbkdf2(pin: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, KEY_BITS)
        return SecretKeyFactory.getInstance(PBKDF2_ALGO).generateSecret(spec).encoded
    }

    /** Legacy unsalted SHA-256, only checked when verifying old stored values. */
    private fun legacyHash(pin: String): String =
        MessageDigest.getInstance("SHA-256").digest(pin.toByteArray(Charsets.UTF_8)).toHex()

    /**
     * Lowercase, two digits per byte, so a legacy value stored in uppercase never matches.
     */
    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }

    private fun String.fromHex(): ByteArray? {
        // Odd lengths and non-hex characters both give null, which makes verify return false.
        if (length % 2 != 0) return null
        return runCatching { chunked(2).map { it.toInt(16).toByte() }.toByteArray() }.getOrNull()
    }
}
