/*
 * Builds the query parameters and OkHttp request body for a POST or HEAD endpoint from its
 * parameters and attachment. The init block validates the endpoint before any property below is
 * initialised, because Kotlin runs init blocks and property initialisers in declaration order. The
 * endpoint's request format picks both results: URL_QUERY sends parameters in the query, while
 * BODY, FORM and MULTIPART put them in the body. The private helpers run the parameters through
 * formatTransform with the service serializer, then emit JSON text, form fields or multipart
 * parts.
 */
package ellevio.http

import java.io.InvalidClassException

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import ellevio.errors.ApiException
import ellevio.serialization.xson.Serializer

open class PostRequestImpl<T> @Throws(
        InvalidClassException::class,
        InterruptedException::class,
        ApiException.NoApiCredentialsError::class
) constructor(
        apiService: ApiService,
        endpoint: ApiEndpoint,
        endpointResultBuilder: (ApiEndpoint, HttpRequest, HttpResponse) -> T,
        onSucceed: (ApiEndpoint, HttpRequest, HttpResponse, T) -> Unit,
        onFail: (ApiEndpoint, HttpRequest, HttpResponse?, t: Throwable) -> Unit
) : ApiRequestImpl<T>(apiService, endpoint, endpointResultBuilder, onSucceed, onFail), PostHttpRequest {

    init {

        // Any other method fails here with IllegalArgumentException, so no body is ever built for
        // it.
        require(endpoint.method == HttpRequestMethod.POST || endpoint.method == HttpRequestMethod.HEAD) {
            "PostRequestImpl endpoint.method"
        }
        // A queue endpoint that can be saved may not carry a chunked attachment, so such a
        // combination is refused at construction.
        if (endpoint.attachment is ApiEndpoint.Attachment.ChunkedAttachment &&
                endpoint is QueueEndpoint && endpoint.canSave) {
            throw  IllegalArgumentException("ChunkedAttachment не может быть сохраняемым")
        }
        // A savable queue endpoint needs the kotlinx Serializable annotation on its runtime class,
        // checked by reflection; endpoints that are not QueueEndpoint, or that have canSave false,
        // skip this check.
        if (!endpoint.javaClass.isAnnotationPresent(Serializable::class.java)
            && endpoint is QueueEndpoint && endpoint.canSave)
            throw IllegalArgumentException("Failed requirement.")
    }

    /**
     * Only URL_QUERY copies parameters into the query, and null parameters give an empty map;
     * every other format returns an empty map and carries its parameters in the body instead.
     */
    override val queryParameters: Map<String, String>
            = if (endpoint.requestFormat() == ApiEndpoint.RequestFormat.URL_QUERY)
        endpoint.parameters?.asUrlQueryParameters() ?: emptyMap()
    else emptyMap()

    override val body: RequestBody = run {
        when (endpoint.requestFormat()) {
            // In BODY format, parameters and attachment are exclusive. Parameters become JSON and
            // must come without an attachment; otherwise an attachment is streamed as
            // octet-stream; with neither, the shared empty body is used.
            ApiEndpoint.RequestFormat.BODY -> {
                if (endpoint.parameters != null) {
                    require(endpoint.attachment == null)
                    asPlainParams(endpoint.parameters!!, apiService.serializer)
                            .toRequestBody(mediaTypeJson)
                } else if (endpoint.attachment != null) {
                    require(endpoint.parameters == null)
                    StreamRequestBody(mediaTypeBinary, endpoint.attachment!!)
                } else {
                    emptyRequestBody
                }
            }
            // Parameters already went to the query, so the body holds only the attachment, or
            // nothing.
            ApiEndpoint.RequestFormat.URL_QUERY -> {
                endpoint.attachment?.let { StreamRequestBody(mediaTypeBinary, it) }
                        ?: emptyRequestBody
            }
            // A form-encoded body cannot hold a file, so any attachment here fails the
            // requirement.
            ApiEndpoint.RequestFormat.FORM -> {
                require(endpoint.attachment == null)
                FormBody.Builder()
                        .also { builder ->
                            endpoint.parameters?.let {
                                writeFormParams(it, builder, apiService.serializer)
                            }
                        }.build()
            }

            // Parameter fields are added first, then any attachment becomes one file part named
            // userfile.
            ApiEndpoint.RequestFormat.MULTIPART -> {
                MultipartBody.Builder().setType(MultipartBody.FORM)
                        .also { builder ->
                            endpoint.parameters?.let {
                                writeMultipartParams(it, builder, apiService.serializer)
                            }
                            endpoint.attachment?.let {
                                // A mime of "image/png" gives that type, while a null or
                                // unparseable mime falls back to octet-stream.
                                val fileType = it.mime?.toMediaTypeOrNull() ?: mediaTypeBinary
                                builder.addFormDataPart("userfile",
                                        it.fileName,
                                        StreamRequestBody(fileType, it))
                            }
                        }.build()
            }
        }
    }

    /**
     * A JsonNull value becomes an empty field, and a primitive becomes its unquoted content, so
     * JsonPrimitive("5") sends 5. Arrays or objects throw InvalidClassException, and a null result
     * from formatTransform adds no parts.
     */
    private fun writeMultipartParams(parameters: ApiEndpoint.Parameters, body: MultipartBody.Builder, serializer: Serializer) {
        parameters.formatTransform(serializer, ApiEndpoint.RequestFormat.MULTIPART)?.forEach {
            when (it.value) {
                is JsonNull -> body.addFormDataPart(it.key, "")
                is JsonPrimitive -> body.addFormDataPart(it.key, (it.value as JsonPrimitive).content)
                else -> throw InvalidClassException("should be string or null")
            }
        }
    }

    /**
     * Uses the same value rules as the multipart writer, but adds url-encoded fields.
     */
    private fun writeFormParams(parameters: ApiEndpoint.Parameters, body: FormBody.Builder, serializer: Serializer) {
        parameters.formatTransform(serializer, ApiEndpoint.RequestFormat.FORM)?.forEach {
            when (it.value) {
                is JsonNull -> body.add(it.key, "")
                is JsonPrimitive -> body.add(it.key, (it.value as JsonPrimitive).content)
                else -> throw InvalidClassException("should be string or null")
            }
        }
    }

    /**
     * Wraps the transformed map as a JSON object and turns it into text with the service
     * serializer; if formatTransform gives null, the body text is empty.
     */
    private fun asPlainParams(parameters: ApiEndpoint.Parameters, serializer: Serializer): String {
        return parameters.formatTransform(serializer, ApiEndpoint.RequestFormat.BODY)?.let {
            val xson = serializer.xson
            xson.serializersModule
            serializer.serialize(xson.encodeToJsonElement(
                MapSerializer(String.serializer(), JsonElement.serializer()), it))
        } ?: ""
    }

    companion object {
        protected val mediaTypeJson = "application/json; charset=utf-8".toMediaTypeOrNull()
        protected val mediaTypeBinary = "application/octet-stream".toMediaTypeOrNull()
        /**
         * One zero-length body typed as JSON is shared by every request that has nothing to send.
         */
        protected val emptyRequestBody = "".toRequestBody(mediaTypeJson)
    }
}
