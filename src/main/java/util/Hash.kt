package util

import java.security.MessageDigest

/** The MD5 of the string in hex; it names cache files. */
fun String.hash(): String = MessageDigest.getInstance("MD5").digest(toByteArray()).joinToString("") { "%02x".format(it) }
