/*
 * Checks four-digit PINs against a lowercase-hex SHA-256 of the device code and PIN joined by a
 * colon.
 */
package com.raldenia.plus

import java.security.MessageDigest

object AdultPin {
    fun isValid(pin: String): Boolean = pin.length == 4 && pin.all { it in '0'..'9' }
    fun digest(deviceCode: String, pin: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest("$deviceCode:$pin".toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }
    /**
     * When no hash is stored, only the PIN 0000 is accepted.
     */
    fun matches(deviceCode: String, pin: String, storedHash: String?): Boolean =
        isValid(pin) && (storedHash == null && pin == "0000" || storedHash != null && digest(deviceCode, pin) == storedHash)
}
