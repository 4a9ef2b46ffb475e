/*
 * Hashes a string's UTF-8 bytes with SHA-1, giving 40 lower-case hex characters.
 */
package util

import java.security.MessageDigest

object StringHasher {
    /** The SHA-1 digest of [s] in lower-case hex. */
    fun hash(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
