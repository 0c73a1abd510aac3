/*
 * Provides a device code and numeric key, returning the pair saved in AppPrefs when both are
 * present and otherwise deriving them and saving them for later calls. The code is a fixed prefix
 * plus the first five SHA-256 bytes as colon-separated hex; the key reads bytes five to eight as
 * an unsigned number mapped into 100000..999999, so it always has six digits.
 */
package com.raldenia.plus

import android.content.Context
import android.provider.Settings
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale

object DeviceIdentity {
    data class Identity(val code: String, val key: String)

    fun get(context: Context): Identity {
        val savedCode = AppPrefs.code()
        val savedKey = AppPrefs.key()
        if (!savedCode.isNullOrBlank() && !savedKey.isNullOrBlank()) return Identity(savedCode, savedKey)
        val androidId = try { Settings.Secure.getString(context.contentResolver, "android_id") ?: "unknown" } catch (_: Throwable) { "unknown" }
        // Derive a stable code and numeric key from a hash of the device and package
        val seed = "RALDENIA_PLUS_V1|$androidId|${context.packageName}"
        val digest = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray(StandardCharsets.UTF_8))
        val code = buildString {
            append("5B")
            for (i in 0 until 5) append(String.format(Locale.US, ":%02X", digest[i].toInt() and 0xff))
        }
        var n = 0L
        for (i in 5 until 9) n = (n shl 8) or (digest[i].toLong() and 0xffL)
        val key = (n % 900000L + 100000L).toString()
        AppPrefs.saveIdentity(code, key)
        return Identity(code, key)
    }
}
