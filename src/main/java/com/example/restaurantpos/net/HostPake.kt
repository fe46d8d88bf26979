/*
 * Runs a PIN-keyed SRP-style exchange over a fixed 2048-bit group. The client calls clientInit and
 * sends clientPubHex. The host calls serverInit with the expected PIN and returns the salt and
 * serverPubHex. The client then calls clientExchange with that salt and B. Group values are padded
 * to the modulus width and hashed in fixed order, so S, K, M1 and M2 agree on both sides only when
 * PIN, identity and salt agree.
 */
package com.example.restaurantpos.net

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * SRP-6a style password-authenticated key exchange, keyed by a PIN.
 *
 * Both sides derive the session key K from the shared transcript; matching
 * M1/M2 proofs show that the PIN was correct.
 */
object HostPake {

    /**
     * Mixed into both x and M1, so host and client must pass the same identity or every proof
     * differs.
     */
    const val DEFAULT_IDENTITY = "TabPOS"

    /**
     * A value below a 2048-bit N needs at most 512 hex digits, and longer input is refused before
     * any BigInteger parsing.
     */
    const val MAX_PUB_HEX_LENGTH = 520

    // 2048-bit group prime
    private const val N_HEX = "AC6BDB41324A9A9BF166DE5E1389582FAFC29144DEC9F2327114F10A0DF3599AFF80C8235CDA122BDA0617322BC3FFE1FAB291014CDBA31AC800E083477118844243249E602CE3DA67E01409B05F022EAAC97FFD2066A39E7527581DFB7207679F365263653A78916CF30E76AC33883A12230024144B3EC91044C627A24E347E2CA827323AC7466D49103FB74F55B341CE2FFFB3059DA9E50743B2BDA31EDBEBBFA82327CF292F010202E7FA5E0FFA18427076CB9253E56666F31570AC58D805F001932FECB8B4003F81177A16F5E3F1F666E2962E088A60CB62DBF9FEC48FF98B4E2D161AB714BEAE5B72A83697D4CB3E4E49123EFB5AC284F40BEF08304528B834DADF"

    val N: BigInteger = BigInteger(N_HEX, 16)
    val g: BigInteger = BigInteger.valueOf(2)
    /**
     * Multiplier k = SHA-256(pad(N) | pad(g)). Padding g = 2 gives 255 zero bytes followed by
     * 0x02.
     */
    val k: BigInteger = hashToBigInteger(padToN(N), padToN(g))

    private val random = SecureRandom()

    /**
     * clientPriv is the exponent a. The client must keep it and hand it back unchanged to
     * clientExchange, since A alone cannot recreate S.
     */
    data class ClientInitResult(
        val clientPriv: BigInteger,
        val clientPub: BigInteger,
        val clientPubHex: String
    )

    /**
     * Built only by serverInit. serverPriv, sessionKey and expectedM1Hex stay with the host, while
     * saltHex, serverPubHex and serverM2Hex are the values sent to the client.
     */
    data class ServerSession(
        val sessionId: String,
        val saltHex: String,
        val serverPriv: BigInteger,
        val serverPub: BigInteger,
        val serverPubHex: String,
        val sessionKey: ByteArray,
        val sessionKeyHex: String,
        val expectedM1Hex: String,
        val serverM2Hex: String,
        val clientIp: String = "",
        val identity: String = DEFAULT_IDENTITY,
        val createdAt: Long = System.currentTimeMillis()
    )

    data class ClientExchangeResult(
        val sessionKey: ByteArray,
        val sessionKeyHex: String,
        val clientM1Hex: String,
        val expectedServerM2Hex: String
    )

    /**
     * 16 random bytes become 32 lowercase hex characters. Formatter renders a negative byte such
     * as -1 as "ff", so every byte yields exactly two digits.
     */
    fun generateSalt(): String {
        val salt = ByteArray(16)
        random.nextBytes(salt)
        return salt.joinToString("") { "%02x".format(it) }
    }

    fun padToGroup(value: BigInteger, groupModulus: BigInteger = N): ByteArray {
        // Modulus width in bytes: for a 2048-bit N, (2048 + 7) / 8 = 256.
        val byteLen = (groupModulus.bitLength() + 7) / 8
        val raw = value.toByteArray()
        return when {
            raw.size == byteLen -> raw
            // toByteArray adds a zero sign byte when the top bit is set, giving 257 bytes for such
            // a value, so only the low 256 bytes are kept.
            raw.size > byteLen -> raw.copyOfRange(raw.size - byteLen, raw.size)
            else -> {
                val padded = ByteArray(byteLen)
                // Shorter values are right-aligned behind leading zero bytes.
                System.arraycopy(raw, 0, padded, byteLen - raw.size, raw.size)
                padded
            }
        }
    }

    fun padToN(value: BigInteger): ByteArray {
        return padToGroup(value, N)
    }

    /**
     * Items are fed in order with no separators or lengths, which is why group values go through
     * padToGroup before hashing.
     */
    fun hashWith(digestName: String, vararg items: ByteArray): ByteArray {
        val md = MessageDigest.getInstance(digestName)
        items.forEach { md.update(it) }
        return md.digest()
    }

    fun hash(vararg items: ByteArray): ByteArray {
        return hashWith("SHA-256", *items)
    }

    fun hashToBigInteger(vararg items: ByteArray): BigInteger {
        return BigInteger(1, hash(*items))
    }

    fun hashToBigIntegerWith(digestName: String, vararg items: ByteArray): BigInteger {
        return BigInteger(1, hashWith(digestName, *items))
    }

    fun computeX(saltHex: String, pin: String, identity: String = DEFAULT_IDENTITY, digestName: String = "SHA-256"): BigInteger {
        // Each pair of hex digits becomes one byte, so "0aff" gives 0x0a, 0xff.
        val saltBytes = saltHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        return computeX(saltBytes, pin, identity, digestName)
    }

    fun computeX(saltBytes: ByteArray, pin: String, identity: String = DEFAULT_IDENTITY, digestName: String = "SHA-256"): BigInteger {
        // x = H(salt | H("identity:pin")). With the defaults and PIN "1234", the inner hash covers
        // the text "TabPOS:1234".
        val inner = hashWith(digestName, "$identity:$pin".toByteArray(Charsets.UTF_8))
        val outer = hashWith(digestName, saltBytes, inner)
        return BigInteger(1, outer)
    }

    fun computeVerifier(
        saltHex: String,
        pin: String,
        identity: String = DEFAULT_IDENTITY,
        digestName: String = "SHA-256",
        customG: BigInteger = g,
        customN: BigInteger = N
    ): BigInteger {
        val x = computeX(saltHex, pin, identity, digestName)
        // Verifier v = g^x mod N depends only on salt, PIN and identity, so serverInit rebuilds it
        // from the plain PIN on every call.
        return customG.modPow(x, customN)
    }

    fun calculateHNxorg(
        customN: BigInteger = N,
        customG: BigInteger = g,
        digestName: String = "SHA-256"
    ): ByteArray {
        val hN = hashWith(digestName, padToGroup(customN, customN))
        val hg = hashWith(digestName, padToGroup(customG, customN))
        // Both digests come from one algorithm, so hN and hg have equal length and are XORed byte
        // by byte.
        return ByteArray(hN.size) { (hN[it].toInt() xor hg[it].toInt()).toByte() }
    }

    fun calculateM1(
        saltBytes: ByteArray,
        A: BigInteger,
        B: BigInteger,
        K: ByteArray,
        identity: String = DEFAULT_IDENTITY,
        customN: BigInteger = N,
        customG: BigInteger = g,
        digestName: String = "SHA-256"
    ): ByteArray {
        val hNxorg = calculateHNxorg(customN, customG, digestName)
        // M1 = H(H(N) xor H(g) | H(identity) | salt | A | B | K). A and B are padded so both sides
        // hash identical bytes.
        return hashWith(
            digestName,
            hNxorg,
            hashWith(digestName, identity.toByteArray(Charsets.UTF_8)),
            saltBytes,
            padToGroup(A, customN),
            padToGroup(B, customN),
            K
        )
    }

    fun calculateM2(
        A: BigInteger,
        M1: ByteArray,
        K: ByteArray,
        customN: BigInteger = N,
        digestName: String = "SHA-256"
    ): ByteArray {
        // M2 = H(A | M1 | K) ties the host's reply to the client's own proof.
        return hashWith(digestName, padToGroup(A, customN), M1, K)
    }

    /** Generate ephemeral client key pair. */
    fun clientInit(): ClientInitResult {
        var clientPriv: BigInteger
        var clientPub: BigInteger
        // a is 256 random bits, and the loop repeats only if A comes out as zero.
        do {
            clientPriv = BigInteger(256, random)
            clientPub = g.modPow(clientPriv, N)
        } while (clientPub.mod(N) == BigInteger.ZERO)
        return ClientInitResult(clientPriv, clientPub, clientPub.toString(16))
    }

    /**
     * Server computes ephemeral B, session key K, expected M1, and M2.
     * Returns null if the client public value is invalid.
     */
    fun serverInit(
        expectedPin: String,
        clientPubHex: String,
        clientIp: String = "",
        saltHex: String = generateSalt(),
        identity: String = DEFAULT_IDENTITY
    ): ServerSession? {
        val trimmed = clientPubHex.trim()
        if (trimmed.isBlank() || trimmed.length > MAX_PUB_HEX_LENGTH) return null
        if (!trimmed.all { it in "0123456789abcdefABCDEF" }) return null
        val A = runCatching { BigInteger(trimmed, 16) }.getOrNull() ?: return null
        
        // Reject A outside (1, N) or divisible by N
        if (A <= BigInteger.ONE || A >= N || A.mod(N) == BigInteger.ZERO) return null

        // v comes from the expected PIN, so a client using another PIN reaches a different S, and
        // its M1 differs from expectedM1Hex.
        val v = computeVerifier(saltHex, expectedPin, identity)
        var serverPriv: BigInteger
        var serverPub: BigInteger
        do {
            serverPriv = BigInteger(256, random)
            // B = (k*v + g^b) mod N. Only a side that knows x can remove k*v again.
            serverPub = (k * v + g.modPow(serverPriv, N)).mod(N)
        } while (serverPub.mod(N) == BigInteger.ZERO)

        val u = hashToBigInteger(padToN(A), padToN(serverPub))
        // u = H(pad(A) | pad(B)). A zero u would drop v from S, so the session is refused.
        if (u == BigInteger.ZERO) return null

        // S = (A * v^u)^b = (g^a * g^(x*u))^b = g^(b*(a + u*x)) mod N, the same value the client
        // reaches from B.
        val s = (A * v.modPow(u, N)).modPow(serverPriv, N)
        val sessionKey = hash(padToN(s))

        val sessionKeyHex = sessionKey.joinToString("") { "%02x".format(it) }
        // Same hex parsing as computeX, so M1 hashes exactly the salt bytes that went into x.
        val saltBytes = saltHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val m1 = calculateM1(saltBytes, A, serverPub, sessionKey, identity)
        val m2 = calculateM2(A, m1, sessionKey)

        // sessionId is the first 32 characters of a fresh device token, and createdAt defaults to
        // construction time.
        return ServerSession(
            sessionId = HostCrypto.generateDeviceToken().take(32),
            saltHex = saltHex,
            serverPriv = serverPriv,
            serverPub = serverPub,
            serverPubHex = serverPub.toString(16),
            sessionKey = sessionKey,
            sessionKeyHex = sessionKeyHex,
            expectedM1Hex = m1.joinToString("") { "%02x".format(it) },
            serverM2Hex = m2.joinToString("") { "%02x".format(it) },
            clientIp = clientIp,
            identity = identity
        )
    }

    /**
     * Client derives K, its M1 and the M2 it expects from the server.
     * Returns null if the server public value is invalid.
     */
    fun clientExchange(
        clientInit: ClientInitResult,
        pin: String,
        saltHex: String,
        serverPubHex: String,
        identity: String = DEFAULT_IDENTITY
    ): ClientExchangeResult? {
        val trimmed = serverPubHex.trim()
        if (trimmed.isBlank() || trimmed.length > MAX_PUB_HEX_LENGTH) return null
        if (!trimmed.all { it in "0123456789abcdefABCDEF" }) return null
        val B = runCatching { BigInteger(trimmed, 16) }.getOrNull() ?: return null
        
        // B must lie strictly between 1 and N, the same range rule serverInit applies to A.
        if (B <= BigInteger.ONE || B >= N || B.mod(N) == BigInteger.ZERO) return null

        val a = clientInit.clientPriv
        val A = clientInit.clientPub

        val u = hashToBigInteger(padToN(A), padToN(B))
        if (u == BigInteger.ZERO) return null

        val x = computeX(saltHex, pin, identity)
        val gx = g.modPow(x, N)
        // B - k*g^x mod N equals g^b only when x matches the x behind the host's verifier.
        val diff = (B - (k * gx).mod(N)).mod(N)
        val adjDiff = if (diff < BigInteger.ZERO) diff + N else diff
        
        // S = (g^b)^(a + u*x) mod N, matching the host's g^(b*(a + u*x)). K is SHA-256 of S padded
        // to 256 bytes.
        val s = adjDiff.modPow(a + u * x, N)

        val sessionKey = hash(padToN(s))
        val sessionKeyHex = sessionKey.joinToString("") { "%02x".format(it) }
        val saltBytes = saltHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // expectedM1 is returned as clientM1Hex. expectedServerM2 is what a host holding the same
        // K produces as serverM2Hex.
        val expectedM1 = calculateM1(saltBytes, A, B, sessionKey, identity)
        val expectedServerM2 = calculateM2(A, expectedM1, sessionKey)

        return ClientExchangeResult(
            sessionKey = sessionKey,
            sessionKeyHex = sessionKeyHex,
            clientM1Hex = expectedM1.joinToString("") { "%02x".format(it) },
            expectedServerM2Hex = expectedServerM2.joinToString("") { "%02x".format(it) }
        )
    }
}
