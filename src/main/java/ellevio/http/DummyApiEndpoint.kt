/*
 * A placeholder queue endpoint with empty URL parts, GET and a 10000 ms timeout; canSave false
 * keeps it out of saved queues.
 */
package ellevio.http

object DummyApiEndpoint : QueueEndpoint() {
    override val urlPath: String = ""
    override val baseUrl: String = ""
    override val method: HttpRequestMethod = HttpRequestMethod.GET
    override val canSave: Boolean = false
    override val parameters: Nothing? = null
    override val attachment: Attachment? = null

    override var flowTag: String? = ""

    override fun responseClass() = Any::class.java
    override fun timeoutMs() = 10000
}
