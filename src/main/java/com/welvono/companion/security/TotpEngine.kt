/*
 * Turns a Base32 secret and a time into the current six-digit code: it decodes the secret,
 * computes an HMAC over the time step, then applies dynamic truncation.
 */
package com.welvono.companion.security

import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Time-based one-time codes (RFC 6238): HMAC-SHA1 over the 30-second time step, 6 digits, from a
 * Base32 secret (RFC 4648; case is ignored, and so is any character outside its alphabet).
 */
object TotpEngine {
    private const val PERIOD_SECONDS = 30L
    private const val DIGITS = 6
    private const val BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    fun generateCode(secret: String, timeMillis: Long = System.currentTimeMillis()): String {
        // Integer division floors the time to a step; for example, 59 999 ms gives 59 s and step
        // 1, while 60 000 ms gives step 2.
        val counter = timeMillis / 1000 / PERIOD_SECONDS
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(decodeBase32(secret), "HmacSHA1")) }
        // The counter is written as 8 bytes in big-endian order, which is ByteBuffer's default.
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array())
        // The low nibble of the last byte picks an offset from 0 to 15, so offset+3 always stays
        // inside the 20-byte SHA-1 result.
        val offset = hash.last().toInt() and 0x0F
        // Masking with 0x7F clears the top bit, so the 31-bit value is never negative.
        val binary = ((hash[offset].toInt() and 0x7F) shl 24) or
            ((hash[offset + 1].toInt() and 0xFF) shl 16) or
            ((hash[offset + 2].toInt() and 0xFF) shl 8) or
            (hash[offset + 3].toInt() and 0xFF)
        // Keeps the last six decimal digits and pads on the left; for example, 4321 becomes
        // 004321.
        return (binary % 1_000_000).toString().padStart(DIGITS, '0')
    }

    /** Seconds until the current code expires, 1 to 30. */
    fun getRemainingSeconds(timeMillis: Long = System.currentTimeMillis()): Int =
        (PERIOD_SECONDS - (timeMillis / 1000) % PERIOD_SECONDS).toInt()

    /** Share of the period still left, from 1 (new code) down towards 0. */
    fun getProgress(timeMillis: Long = System.currentTimeMillis()): Float =
        getRemainingSeconds(timeMillis) / PERIOD_SECONDS.toFloat()

    private fun decodeBase32(secret: String): ByteArray {
        val clean = secret.uppercase().filter { it in BASE32 }
        // Each character carries five bits, rounded down: 16 characters give 10 bytes and 7 give
        // 4, and leftover bits are dropped.
        val out = ByteArray(clean.length * 5 / 8)
        var buffer = 0
        var bits = 0
        var index = 0
        for (c in clean) {
            // Only the low bits of buffer are ever read, so high bits shifted out of the Int do no
            // harm.
            buffer = (buffer shl 5) or BASE32.indexOf(c)
            bits += 5
            if (bits >= 8) {
                out[index++] = (buffer shr (bits - 8)).toByte()
                bits -= 8
            }
        }
        return out
    }
}
