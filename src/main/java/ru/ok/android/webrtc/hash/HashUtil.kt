package ru.ok.android.webrtc.hash

import java.security.MessageDigest

/** Returns the digest as a lowercase hex string. */
fun MessageDigest.checksum(): String =
    digest().fold(StringBuilder()) { builder, b -> builder.append("%02x".format(b)) }.toString()
