/*
 * Generates a fresh PKCE verifier and its S256 challenge when constructed. SecureRandom supplies
 * the verifier and SHA-256 produces the challenge.
 */
package com.pelmebex.talker.login

import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

class PKCE @Throws(NoSuchAlgorithmException::class) constructor() {
    val method = "S256"
    val verifier: String
    val challenge: String

    init {
        val scRandom = SecureRandom()
        // 32 random bytes encode to 43 URL-safe characters without padding.
        val verifierBytes = ByteArray(32)
        scRandom.nextBytes(verifierBytes)
        verifier = Base64.encodeToString(verifierBytes, BASE64_ENCODE_SETTINGS)
        // The challenge hashes the encoded verifier string, not the raw random bytes.
        val bytes = verifier.toByteArray()
        val messageDigest = MessageDigest.getInstance("SHA-256")
        messageDigest.update(bytes)
        val digest = messageDigest.digest()
        challenge = Base64.encodeToString(digest, BASE64_ENCODE_SETTINGS)
    }

    companion object {
        /**
         * The flags are distinct bits, so adding them equals OR-ing them. Together they give "-"
         * and "_" characters, no "=" padding and no line breaks.
         */
        const val BASE64_ENCODE_SETTINGS = Base64.URL_SAFE + Base64.NO_PADDING + Base64.NO_WRAP
    }
}
