/*
 * Defines the request endpoints of the address-book service reached through MangoEndpoint under
 * serverApi.MANGO_AB_BASE, and the serializable classes their replies are decoded into. Each
 * endpoint supplies its request parameters and names its reply type through responseClass.
 * Single-contact endpoints get their parameters from companion build functions, which encode the
 * source id and contact data with the given Serializer's xson. List endpoints build their
 * parameters at construction with the shared json. A query reply carries a CursorState whose
 * cursor is passed to a cursor endpoint to move between pages.
 */
package ellevio.mango.AddressBook

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.encodeToJsonElement
import ellevio.http.ApiEndpoint.Parameters
import ellevio.http.HttpRequest
import ellevio.http.ProtectedHttpQueue
import ellevio.http.QueueEndpoint
import ellevio.mango.MangoApiQueue.MangoEndpoint
import ellevio.serialization.JsonABContactSerializer
import ellevio.serialization.json
import ellevio.serialization.xson.Serializer
import ellevio.serverApi

class ABEndpoints() {

    /**
     * Fetches one contact; the build function is the way to get encoded parameters, since the
     * constructor takes whatever Parameters it is handed, null included.
     */
    class ContactGet(
        val sourceId: AB.SourceId,
        val contactId: String,
        override val parameters: Parameters?,

    ): MangoEndpoint("/contacts/get",serverApi.MANGO_AB_BASE){
        companion object{
            fun build(
                serializer: Serializer,
                sourceId: AB.SourceId,
                contactId: String,
            ): ContactGet{
                // The source id is converted with toJsonAB and then encoded to a JsonElement,
                // while contact_id is passed as the plain string.
                val parameters = Parameters.build(listOf(
                    "source_id" to serializer.xson.encodeToJsonElement(sourceId.toJsonAB()),
                    "contact_id" to contactId,
                ))
                return ContactGet(
                    sourceId,
                    contactId,
                    parameters,
                )
            }
        }
        override fun responseClass(): Class<Responses.Contact> {
            return Responses.Contact::class.java
        }
    }




    class ContactAdd(
        val  sourceId: AB.SourceId,
        val contact: AB.Contact,
        override val parameters: Parameters?,
        ): MangoEndpoint("/contacts/add", serverApi.MANGO_AB_BASE){
        companion object{
            fun build(
                serializer: Serializer,
                sourceId: AB.SourceId,
                contact: AB.Contact
            ): ContactAdd{
                // The contact is wrapped in a one-element list, so data is sent as an array
                // holding a single contact.
                val parameters = Parameters.build(listOf(
                    "source_id" to serializer.xson.encodeToJsonElement(sourceId.toJsonAB()),
                    "data" to serializer.xson.encodeToJsonElement(listOf(contact.toJsonAB())),
                    ))
                return ContactAdd(
                    sourceId,
                    contact,
                    parameters,
                )
            }
        }
        override fun  responseClass(): Class<Responses.ContactsUpdateResult> {
            return Responses.ContactsUpdateResult::class.java
        }
    }

    class ContactUpd(
        val sourceId: AB.SourceId,
        val contact: AB.Contact,
        override val parameters: Parameters?,
        ): MangoEndpoint("/contacts/upd", serverApi.MANGO_AB_BASE){
        companion object{
            fun build(
                serializer: Serializer,
                sourceId: AB.SourceId,
                contact: AB.Contact
            ): ContactUpd{
                // Builds the same source_id and data shape as ContactAdd; only the path and the
                // class differ.
                val parameters = Parameters.build(listOf(
                    "source_id" to serializer.xson.encodeToJsonElement(sourceId.toJsonAB()),
                    "data" to serializer.xson.encodeToJsonElement(listOf(contact.toJsonAB())),
                ))
                return ContactUpd(
                    sourceId,
                    contact,
                    parameters,
                )
            }
        }
        override fun responseClass(): Class<Responses.ContactsUpdateResult> {
            return Responses.ContactsUpdateResult::class.java
        }
    }

    class ContactDel(
        val sourceId: AB.SourceId,
        val contactId: String,
        override val parameters: Parameters?,
    ): MangoEndpoint("/contacts/del", serverApi.MANGO_AB_BASE){
        companion object {
            fun build(
                serializer: Serializer,
                sourceId: AB.SourceId,
                contactId: String
            ): ContactDel {
                // Unlike ContactGet, which sends contact_id as a bare string, deletion sends the
                // id inside a one-element list under data.
                val parameters = Parameters.build(listOf(
                    "source_id" to serializer.xson.encodeToJsonElement(sourceId.toJsonAB()),
                    "data" to serializer.xson.encodeToJsonElement(listOf(contactId)),
                ))
                return ContactDel(
                    sourceId,
                    contactId,
                    parameters
                )
            }
        }
        override fun responseClass(): Class<Responses.ContactsUpdateResult> {
            return Responses.ContactsUpdateResult::class.java
        }
    }


    /**
     * Holds the parameters shared by query-style listing; requestId is kept as a field but is not
     * among the parameters sent.
     */
    abstract class ListByQuery(
        url: String,
        val requestId: Int,
        val productId: Long,
        val sources: List<AB.SourceId>?,
        val limitRows: Int?,
        val query: String,
        val order: Map<String,String>?,
        ): MangoEndpoint(url,serverApi.MANGO_AB_BASE){

        /**
         * Computed once when the object is constructed, from the constructor values. A null
         * sources, limitRows or order is passed to Parameters.build as null, filter is always
         * null, and version is fixed to "v2". For example, two source ids become a two-element
         * JSON array of their toJsonAB forms.
         */
        override val parameters = Parameters.build(listOf(
            "product_id" to productId,
            "sources" to sources?.map { it.toJsonAB() }?.let { json.encodeToJsonElement(it) },
            "limit_rows" to limitRows,
            "filter" to null,
            "query" to query,
            "order" to order?.let { json.encodeToJsonElement(it) },
            "version" to "v2",
        ))
    }


    /**
     * Sends a text query to /contacts/query; the reply's state holds the cursor for later
     * ContactsByCursor requests.
     */
    class ContactsByQuery(requestId:Int, productId:Long,
                          sources: List<AB.SourceId>?,
                          limitRows: Int?, query: String,
                          order: Map<String, String>?
    ) : ListByQuery(
        "/contacts/query", requestId, productId,
        sources, limitRows, query, order) {

        override fun responseClass(): Class<Responses.ContactCursorPage> {
            return Responses.ContactCursorPage::class.java
        }
    }


    abstract class ListByCursor(url:String,
                       val requestId: Int,
                       val productId: Long,
                       val mode: String,
                       val cursor: String,
                       val requiredPage: Int):
        MangoEndpoint(url, serverApi.MANGO_AB_BASE)
    {
        /**
         * Only product_id, mode, cursor and version are sent; requestId and requiredPage stay on
         * the object. mode takes the page strings of CursorState, for example NEXT_PAGE_N(2) gives
         * "next-page-2".
         */
        override val parameters: Parameters? = Parameters.build(listOf(
            "product_id" to productId,
            "mode" to mode,
            "cursor" to cursor,
            "version" to "v2"
        ))
    }

    /**
     * Asks /contacts/get-search-results for another page of an earlier query, identified by its
     * cursor.
     */
    class ContactsByCursor(requestId:Int, productId:Long,
                           mode: String, cursor: String,requiredPage: Int
    ) : ListByCursor("/contacts/get-search-results", requestId, productId, mode, cursor, requiredPage) {

        override fun responseClass(): Class<Responses.ContactCursorPage> {
            return Responses.ContactCursorPage::class.java
        }
    }

    /**
     * Decoded from the state of a ContactCursorPage; cursor identifies the result set, and info
     * gives the position within it.
     */
    @Serializable
    class CursorState (val cursor:String,
                       val info:Info){
        @Serializable
        class Info(val page:Int, val pages:Int, val from:Int?,
                   val limit:Int, val size:Int, val total_rows:Int)
        companion object {
            const val PAGE_FIRST = "first-page"
            const val PAGE_CURRENT = "current-page"
            /**
             * Builds a relative mode string, for example PREV_PAGE_N(3) yields "prev-page-3".
             */
            fun PREV_PAGE_N(n:Int) = "prev-page-$n"
            fun NEXT_PAGE_N(n:Int) = "next-page-$n"
            const val MAX_PAGES_AROUND = 9

        }
    }


    /**
     * Both fields default to null, so a reply without code or error still decodes.
     */
    @Serializable
    class ApiResult(
        val code: Int? = null,
        val error: String? = null
    )



    /**
     * Lists the address-book sources of a product; its parameters carry only product_id.
     */
    class SourceList(val productId:Long): MangoEndpoint("/src/list",serverApi.MANGO_AB_BASE) {
        override val parameters = Parameters.build(listOf(
            "product_id" to productId
        ))

        override fun responseClass(): Class<Responses.Sources> {
            return Responses.Sources::class.java
        }

        /**
         * The filter decision is handed entirely to the queue's onFilterEndpoint for this
         * endpoint; the enqueued and running lists are not consulted here.
         */
        override fun onFilter(
            queue: ProtectedHttpQueue,
            enqueuedActions: List<QueueEndpoint>,
            runningActions: Map<HttpRequest, QueueEndpoint>
        ): Boolean {
            return queue.onFilterEndpoint(this)
        }

    }






    class Responses {




        /**
         * Base for replies that report one ApiResult per item sent, as the add, update and delete
         * requests send lists.
         */
        @Serializable
        sealed class ArrayOfResults {
            abstract val result: List<ApiResult>?
        }


        /**
         * data defaults to an empty map and result to null, so a reply without them decodes to an
         * empty result.
         */
        @Serializable
        class ContactsUpdateResult(
            override val   result: List<ApiResult>? = null,
            val data: Map<String,JsonAB.Contact> = mapOf(),
        ): ArrayOfResults(){
            companion object{

            }
        }


        /**
         * Base for replies that carry a single ApiResult for the whole request.
         */
        @Serializable
        sealed class Base {
            abstract val   result: ApiResult?
        }

        /**
         * data is decoded with JsonABContactSerializer instead of the generated serializer, and is
         * null when absent.
         */
        @Serializable
        class Contact(
            override val   result: ApiResult? = null,
            @Serializable(with = JsonABContactSerializer::class)
            val data: JsonAB.Contact? = null,
        ): Base(){
            companion object{

            }
        }

        /**
         * info and state are separate nullable arrays of sources and their states; either may be
         * missing from a reply.
         */
        @Serializable
        class Sources(
            override val   result: ApiResult? = null,
            val info: Array<JsonAB.Source>? = null,
            val state: Array<JsonAB.SourceState>? = null,
        ): Base(){
            companion object{

            }
        }


        /**
         * data defaults to an empty array, so a page without contacts still decodes; state carries
         * the cursor needed for the next ContactsByCursor request.
         */
        @Serializable
        class ContactCursorPage(
            override val   result: ApiResult? = null,
            val data: Array<JsonAB.Contact> = arrayOf(),
            val state: CursorState? = null,
        ):Base(){
            companion object{

            }
        }



    }

}
