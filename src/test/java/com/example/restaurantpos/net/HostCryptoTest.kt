/*
 * Checks that a backup sealed with the hash of a device token opens with the raw token, whether
 * streamed or sealed in one shot, and that opening fails on a wrong token or a cut stream.
 */
package com.example.restaurantpos.net

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HostCryptoTest {
    @Test fun backupSealedWithTheStoredHashOpensOnlyWithTheRawToken() {
        val token = HostCrypto.generateDeviceToken()
        val zip = ByteArray(200_000) { (it * 31).toByte() }
        // Sealing takes the token's hash, while opening takes the raw token.
        val sealed = ByteArrayOutputStream().also { HostCrypto.sealStream(HostCrypto.tokenHash(token), ByteArrayInputStream(zip), it) }.toByteArray()
        val opened = ByteArrayOutputStream().also { HostCrypto.openStreamAuto(token, ByteArrayInputStream(sealed), it) }.toByteArray()
        assertArrayEquals(zip, opened)
        val oneShot = HostCrypto.seal(HostCrypto.tokenHash(token), zip)
        assertArrayEquals(zip, ByteArrayOutputStream().also { HostCrypto.openStreamAuto(token, ByteArrayInputStream(oneShot), it) }.toByteArray())
        assertTrue(runCatching { HostCrypto.openStreamAuto("other", ByteArrayInputStream(sealed), ByteArrayOutputStream()) }.isFailure)
        // Dropping the last 70,000 bytes makes opening fail.
        val truncated = sealed.copyOf(sealed.size - 70_000)
        assertTrue(runCatching { HostCrypto.openStreamAuto(token, ByteArrayInputStream(truncated), ByteArrayOutputStream()) }.isFailure)
    }
}
