package ru.ok.android.api.core

import android.net.Uri
import java.io.IOException
import ru.ok.android.api.json.JsonSerializeException
import ru.ok.android.api.json.JsonWriter

/**
 * Only uri and writeParams must be implemented. By default a request is a session-scoped GET with
 * priority 16, not gzipped, reported, writing params, with no supply params.
 */
interface ApiRequest {

    /**
     * Scope in which this request should be used.
     */
    val scope: ApiScope get() = ApiScope.SESSION

    /**
     * Request priority.
     */
    val priority: Int get() = 16

    /**
     * Uri of executed method.
     */
    val uri: Uri

    /**
     * True if we use POST for this request.
     */
    fun shouldPost(): Boolean = false

    /**
     * True if the request stream should be gzipped.
     */
    fun shouldGzip(): Boolean = false

    /**
     * True if this request should be reported.
     */
    fun shouldReport(): Boolean = true

    /**
     * True if this request writes parameters.
     */
    fun willWriteParams(): Boolean = true

    /**
     * Writing parameters.
     */
    @Throws(IOException::class, JsonSerializeException::class)
    fun writeParams(writer: JsonWriter)

    /**
     * Returning false rejects repeated calls of this request.
     */
    fun canRepeat(): Boolean {
        // Every request is repeatable unless it overrides this.
        return true
    }

    /**
     * If true there are some params to supply after writing body is complete.
     */
    fun willWriteSupplyParams(): Boolean = false

    /**
     * Writes the supplied params.
     */
    @Throws(IOException::class, JsonSerializeException::class)
    fun writeSupplyParams(writer: JsonWriter) {
        // nothing to write by default
    }
}
