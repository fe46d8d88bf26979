/*
 * Hashes a file with SHA-256 in streamed chunks and compares the hex digest to an expected value.
 */
package com.example.restaurantpos.data

import java.io.File
import java.security.MessageDigest

/**
 * Verificación de integridad HASH-only: se hashea localmente un archivo
 * con SHA-256 y se compara contra el hash (hex) esperado.
 */
object ApkIntegrity {

    /** SHA-256 (hex en minúsculas) de un archivo; "" si falla la lectura. */
    fun sha256Hex(f: File): String = runCatching {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            // Reads 64 KB at a time so the whole file is never held in memory; a read of zero or
            // less ends the loop.
            while (true) {
                val n = ins.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        md.digest().joinToString("") { "%02x".format(it) }
    }.getOrDefault("")

    /**
     * true si el archivo coincide con [expectedHex] (case-insensitive). Si
     * [expectedHex] viene vacío → false.
     */
    fun verify(f: File, expectedHex: String): Boolean {
        // Trimming and lowercasing let padded or uppercase hashes match the lowercase digest.
        val exp = expectedHex.trim().lowercase()
        if (exp.isEmpty()) return false
        val actual = sha256Hex(f)
        return actual.isNotEmpty() && actual == exp
    }
}
