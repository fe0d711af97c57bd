/*
 * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex digits, zero-padded.
 */
package com.evnedor.playercomponent.common

import java.math.BigInteger
import java.security.MessageDigest

fun String.md5(): String {
    val md = MessageDigest.getInstance("MD5")
    return BigInteger(1, md.digest(toByteArray())).toString(16).padStart(32, '0')
}
