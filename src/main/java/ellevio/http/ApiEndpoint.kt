/*
 * Describes one HTTP request: subclasses supply the base URL, path, method, parameters and an
 * optional attachment, and requestFormat picks how these are encoded from that combination.
 * Attachments read from a content URI, a file path or a caller-supplied stream. Parameters hold
 * JSON values and turn them into string query pairs or JSON maps, and every value passes through
 * applyValueTemplate, which ParametersWithCredentials overrides to put provider tokens into fields
 * by name. The companion builders skip null inputs and return null when no value is left, so the
 * endpoint then has no parameters at all.
 */
package ellevio.http

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import ellevio.api.myProductId
import ellevio.errors.ApiException
import ellevio.serialization.JsonPrimitive as appJsonPrimitive
import ellevio.serialization.xson.Serializer
import ellevio.utils.getFileName
import ellevio.utils.getInputStreamSizeOrNull
import ellevio.utils.getMimeFromFileName
import ellevio.utils.openContentInputStream
import ellevio.utils.takeIfNotEmpty

@Serializable
abstract class ApiEndpoint() {
    abstract val baseUrl: String
    abstract val urlPath: String?
    abstract val method: HttpRequestMethod
    abstract val parameters: Parameters?
    abstract val attachment: Attachment?

    abstract fun timeoutMs(): Int

    /**
     * Computed once, when the endpoint is constructed; "0" is used when takeIfNotEmpty yields null
     * for myProductId.
     */
    val shardProductId: String = myProductId.takeIfNotEmpty() ?: "0"

    /**
     * Checked in order: parameters and attachment together give MULTIPART, and an attachment alone
     * gives BODY; both cases require POST and otherwise throw IllegalArgumentException. Without an
     * attachment, GET or HEAD gives URL_QUERY and any other method gives BODY. For example, a PUT
     * with parameters gives BODY. FORM is never returned here, only by overrides.
     */
    open fun requestFormat(): RequestFormat {
        return when {
            parameters != null && attachment != null -> {
                require(method == HttpRequestMethod.POST)
                RequestFormat.MULTIPART
            }
            parameters == null && attachment != null -> {
                require(method == HttpRequestMethod.POST)
                RequestFormat.BODY
            }
            method == HttpRequestMethod.GET || method == HttpRequestMethod.HEAD -> RequestFormat.URL_QUERY
            else -> RequestFormat.BODY
        }
    }

    companion object

    @Serializable
    sealed class Attachment {
        abstract val fileName: String

        /**
         * The getter may throw FileNotFoundException. For URI and file attachments each read opens
         * a new stream that the caller must close.
         */
        @get:Throws(FileNotFoundException::class)
        abstract val inputStream: InputStream
        abstract val mime: String?
        abstract val oneShot: Boolean
        abstract val length: Long

        @Serializable
        class UriAttachment(
            val uri: String,
            override val fileName: String,
            override val mime: String?,
        ) : Attachment() {
            override var oneShot: Boolean = false
                private set

            /**
             * An empty uri counts as available. Otherwise a stream is opened and closed at once,
             * and any exception, not only FileNotFoundException, yields false.
             */
            fun isAttachmentAvailable(): Boolean {
                if (uri.isEmpty()) {
                    return true
                }
                return runCatching { inputStream.close() }.isSuccess
            }

            @get:Throws(FileNotFoundException::class)
            override val inputStream: InputStream
                get() = Uri.parse(uri).openContentInputStream()

            /**
             * Queried again on every access, and -1 when the size cannot be found.
             */
            override val length: Long
                get() = Uri.parse(uri).getInputStreamSizeOrNull() ?: -1
        }

        @Serializable
        class FileAttachment(
            val file: String,
        ) : Attachment() {
            override var oneShot: Boolean = false
                private set
            /**
             * Last path segment, taken once at construction.
             */
            override val fileName: String = File(file).name
            /**
             * Nothing in this class assigns it, so it stays null.
             */
            override var mime: String? = null
                private set

            @get:Throws(FileNotFoundException::class)
            override val inputStream: FileInputStream
                get() = FileInputStream(File(file))

            override val length: Long
                get() = File(file).length()
        }

        class ChunkedAttachment(
            name: String,
            override val mime: String?,
            private val chunkLength: Long,
            private val stream: InputStream,
        ) : Attachment() {
            override val fileName: String = name
            override val oneShot: Boolean = true
            override val inputStream: InputStream
                get() = stream
            override val length: Long
                get() = chunkLength
        }

        companion object {
            /**
             * The name is taken from the argument, then from the URI, then "userfile", and the
             * MIME type is guessed from whichever name was chosen.
             */
            fun build(context: Context, uri: Uri, name: String? = null): UriAttachment {
                val fileName = name ?: uri.getFileName(context) ?: "userfile"
                return UriAttachment(uri.toString(), fileName, fileName.getMimeFromFileName())
            }

            fun build(file: File): FileAttachment {
                return FileAttachment(file.path)
            }

            fun build(fileName: String, mime: String?, chunkLength: Long, stream: InputStream): ChunkedAttachment {
                return ChunkedAttachment(fileName, mime, chunkLength, stream)
            }
        }
    }

    @Serializable
    open class Parameters(
        val values: Map<String, JsonElement?>,
    ) {
        // Keys of array values get a "[]" suffix.
        @Throws(InterruptedException::class, ApiException.NoApiCredentialsError::class)
        fun asUrlQueryParameters(): Map<String, String> {
            // Null and JsonNull values are dropped, primitives give their unquoted content, and
            // other elements give their JSON text. For example, "ids" holding [1,2] becomes
            // "ids[]" to "[1,2]". The template sees the suffixed name.
            return values.mapNotNull {
                val name = if (it.value is JsonArray) "${it.key}[]" else it.key
                when (val v = it.value) {
                    null -> null
                    is JsonNull -> null
                    is JsonPrimitive -> v.content
                    else -> v.toString()
                }?.let { value ->
                    name to applyValueTemplate(name, value)
                }
            }.toMap()
        }

        @Throws(InterruptedException::class, ApiException.NoApiCredentialsError::class)
        fun formatTransform(serializer: Serializer, requestFormat: RequestFormat): Map<String, JsonElement>? {
            // Empty values give null rather than an empty map.
            if (values.isEmpty()) {
                return null
            }
            // Non-BODY formats flatten each value to one primitive: null and JsonNull become
            // JsonNull, arrays and objects become strings of their JSON text, and array keys get
            // "[]". Unlike the query form, null entries are kept here.
            if (requestFormat != RequestFormat.BODY) {
                return values.map {
                    val primitive = when (val v = it.value) {
                        null -> JsonNull
                        is JsonPrimitive -> v
                        else -> appJsonPrimitive(if (v is JsonNull) null else v.toString())
                    }
                    val name = if (it.value is JsonArray) "${it.key}[]" else it.key
                    name to applyValueTemplate(name, primitive)
                }.toMap()
            }
            // BODY keeps the JSON structure and the plain keys. A Kotlin null is dropped, and
            // JsonNull is kept only when the serializer writes explicit nulls.
            return values.mapNotNull {
                when (val v = it.value) {
                    null -> null
                    is JsonNull -> {
                        if (serializer.explicitNulls) it.key to JsonNull else null
                    }

                    else -> {
                        it.key to applyValueTemplate(it.key, v as JsonElement)
                    }
                }
            }.toMap()
        }

        /**
         * Read as text in the same way as the query conversion, and null when the entry is absent
         * or JsonNull.
         */
        val localId: String? get() {
            val localId = values["localId"]
            return when (localId) {
                null -> null
                is JsonNull -> null
                is JsonPrimitive -> localId.content
                else -> localId.toString()
            }
        }

        /**
         * The base class returns the value unchanged; ParametersWithCredentials overrides both
         * versions.
         */
        @Throws(InterruptedException::class, ApiException.NoApiCredentialsError::class)
        protected open fun applyValueTemplate(name: String, value: String) = value

        @Throws(InterruptedException::class, ApiException.NoApiCredentialsError::class)
        protected open fun applyValueTemplate(name: String, value: JsonElement) = value

        companion object {
            /**
             * The "localId" entry is set after the items, so it overwrites an item with the same
             * key.
             */
            fun build(localId: String?, values: List<Pair<String, *>>): Parameters? {
                return build(null, values) {
                    if (localId != null) {
                        it["localId"] = appJsonPrimitive(localId)
                    }
                }
            }

            fun build(values: List<Pair<String, *>>): Parameters? {
                return build(null, values) {
                }
            }

            fun build(withCredentials: ApiCredentialsProvider, values: List<Pair<String, *>>): Parameters? {
                return build(withCredentials, values) {
                }
            }

            fun build(
                withCredentials: ApiCredentialsProvider?,
                items: List<Pair<String, *>>,
                configure: ((MutableMap<String, JsonElement>) -> Unit)? = null,
            ): Parameters? {
                // Each supported scalar is wrapped as a primitive and JsonElements are stored as
                // they are. Null values are skipped, and any other type throws
                // UnsupportedClassVersionError carrying the class name.
                return build(withCredentials) {
                    for (entry in items) {
                        val (name, value) = entry
                        when (value) {
                            null -> {}
                            is Long -> it[name] = appJsonPrimitive(value)
                            is String -> it[name] = appJsonPrimitive(value)
                            is Int -> it[name] = appJsonPrimitive(value)
                            is Float -> it[name] = appJsonPrimitive(value)
                            is Double -> it[name] = appJsonPrimitive(value)
                            is Boolean -> it[name] = appJsonPrimitive(value)
                            is JsonElement -> it[name] = value
                            else -> {
                                throw UnsupportedClassVersionError(value.javaClass.simpleName)
                            }
                        }
                    }
                    // Runs after the items, so configure can add or replace entries.
                    configure?.invoke(it)
                }
            }

            private fun build(withCredentials: ApiCredentialsProvider?, configure: (MutableMap<String, JsonElement>) -> Unit): Parameters? {
                // Copies the filled map into an immutable one. An empty result returns null, so
                // the endpoint's parameters become null, which changes which branch requestFormat
                // takes.
                val map = mutableMapOf<String, JsonElement>().apply(configure).mapNotNull {
                    it.value?.let { v ->
                        it.key to v
                    }
                }.toMap()
                if (map.isEmpty()) {
                    return null
                }
                // Whether a provider is passed decides if token names get replaced later.
                return if (withCredentials != null) {
                    ParametersWithCredentials(withCredentials, map)
                } else {
                    Parameters(map)
                }
            }
        }
    }

    // Token parameters are filled in from the credentials provider.
    class ParametersWithCredentials(private val credentialsProvider: ApiCredentialsProvider, values: Map<String, JsonElement?>) : Parameters(values) {
        /**
         * For the three token names the provider's value replaces whatever the caller put in, so
         * callers only need a non-null placeholder that survives the null filtering. Provider
         * errors such as NoApiCredentialsError propagate to the caller of the conversion.
         */
        @Throws(InterruptedException::class, ApiException.NoApiCredentialsError::class)
        override fun applyValueTemplate(name: String, value: String): String {
            return when (name) {
                "auth_token" -> credentialsProvider.getByName(BaseCredentialsProvider.TokenName.AUTH)
                "refresh_token" -> credentialsProvider.getByName(BaseCredentialsProvider.TokenName.REFRESH)
                "api_key" -> credentialsProvider.getByName(BaseCredentialsProvider.TokenName.API)
                else -> value
            }
        }

        @Throws(InterruptedException::class, ApiException.NoApiCredentialsError::class)
        override fun applyValueTemplate(name: String, value: JsonElement): JsonElement {
            // A JsonNull value is returned as it is, so a token field sent as explicit null is not
            // filled from the provider.
            if (value is JsonNull) {
                return value
            }
            return when (name) {
                "auth_token" -> appJsonPrimitive(credentialsProvider.getByName(BaseCredentialsProvider.TokenName.AUTH))
                "refresh_token" -> appJsonPrimitive(credentialsProvider.getByName(BaseCredentialsProvider.TokenName.REFRESH))
                "api_key" -> appJsonPrimitive(credentialsProvider.getByName(BaseCredentialsProvider.TokenName.API))
                else -> value
            }
        }
    }

    /**
     * Only the first, second and fourth constants come from the base requestFormat.
     */
    enum class RequestFormat {
        BODY, URL_QUERY, FORM, MULTIPART
    }
}
