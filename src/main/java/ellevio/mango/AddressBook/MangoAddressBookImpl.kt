/*
 * Caches a profile's address-book sources and turns contact operations into actions on an HTTP
 * queue. Requests go out through AddressBookApi, and replies come back through queueListener. That
 * listener updates the source map, saves it as JSON in the runtime config and passes every event
 * to the notifier. On construction, the saved sources are decoded on a background executor and
 * published on the UI thread, so listeners can see sources before any network reply arrives.
 */
package ellevio.mango.AddressBook

import com.pelmebex.talker.App
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import ellevio.classes.Storage
import ellevio.config.BuildType
import ellevio.errors.MangoABException
import ellevio.http.HttpQueueType
import ellevio.http.QueueEndpoint
import ellevio.messenger.AuthStorage
import ellevio.messenger.Profile
import ellevio.serialization.getJson
import ellevio.singletons.Log
import ellevio.utils.BackgroundExecutor
import ellevio.utils.async
import ellevio.utils.uiThread
import ellevio.utils.breakInDebug
import ellevio.utils.getCurrentStackTrace
import ellevio.getConfig

internal class MangoAddressBookImpl(
    private val profile: Profile,
    authStorage: AuthStorage,
) : Storage<MangoAddressBook.Listener, MangoAddressBookNotifier>(MangoAddressBookNotifier()), MangoAddressBook {

    /**
     * Keyed by sourceId.id; written by the startup load, onSetSources and eraseAll, and read only
     * through availableSources.
     */
    private var _availableSources = emptyMap<String, AB.Source>()
    /**
     * Returns an empty map when the profile lacks address-book access, without clearing the cached
     * map.
     */
    override val availableSources: Map<String, AB.Source>
        get() = if (profile.permissions.addressbookAccess) _availableSources else emptyMap()

    private val queueListener = object : AddressBookApi.EventListener {
        private fun unsupportedByCursor(requestId: Int, requiredPage: Int): Nothing = throw NotImplementedError("list api")

        private fun unsupportedGotContacts(
            action: QueueEndpoint,
            list: List<AB.Contact>,
            cursorInfo: ABEndpoints.CursorState.Info,
        ): Nothing = throw NotImplementedError("list api")

        override fun getByCursor(requestId: Int, requiredPage: Int) = unsupportedByCursor(requestId, requiredPage)
        override fun onGotContacts(endpoint: QueueEndpoint, list: List<AB.Contact>, info: ABEndpoints.CursorState.Info) =
            unsupportedGotContacts(endpoint, list, info)

        override fun onError(action: QueueEndpoint, error: Throwable) = notifier.onError(action, error)

        // Replaces the whole map, and with duplicate ids associateBy keeps the last source. The
        // JSON saved here is what the next construction reloads, and listeners get the
        // access-filtered view.
        override fun onSetSources(sources: List<AB.Source>) {
            _availableSources = sources.associateBy { it.sourceId.id }
            getConfig().runtime.mangoAbSources = getJson().encodeToString(sources.map { it.toJsonAB() }.toTypedArray())

            notifier.onGotSources(availableSources.values.toList())
        }

        override fun onGotContact(contact: AB.Contact) = notifier.onGotContact(contact)
        override fun onContactAdded(contact: AB.Contact) = notifier.onContactAdded(contact)
        override fun onContactUpdated(contact: AB.Contact) = notifier.onContactUpdated(contact)
        override fun onContactRemoved(sourceId: AB.SourceId, contactId: String) = notifier.onContactRemoved(sourceId, contactId)
    }

    private val queue = AddressBookApi(HttpQueueType.Name.ADDRESS_BOOK, authStorage, App.instance, queueListener)

    init { this.async(BackgroundExecutor.executor) {
        val json = getJson()
        val sources = getConfig().runtime.mangoAbSources

        // A null or empty stored string and a failed decode both end as an empty array; the decode
        // exception is logged, not rethrown.
        val list = (if (sources.isNullOrEmpty()) emptyArray<JsonAB.Source>() else try {
            json.decodeFromString<Array<JsonAB.Source>?>(sources)
        } catch (e: Exception) {
            Log.w(Array<JsonAB.Source>::class.java.name, e)

            BuildType.devFeatures.logs.showValidationExceptions
            null
        } ?: emptyArray()).map { it.toAB() }

        // Decoding runs off the UI thread, while the map assignment and notification are posted to
        // it.
        uiThread { _ ->
            _availableSources = list.associateBy { it.sourceId.id }
            notifier.onGotSources(availableSources.values.toList())
        }
    } }

    /**
     * Clears queued work, the cached map and the saved JSON, and only then starts the queue again.
     */
    override fun eraseAll() {
        queue.eraseAll()
        _availableSources = emptyMap()
        getConfig().runtime.mangoAbSources = null

        queue.start()
    }

    override fun getSources() {
        // Without access, listeners at once get the filtered, empty list and no request is sent.
        if (!profile.permissions.addressbookAccess) {
            notifier.onGotSources(availableSources.values.toList())
        } else {
            // A product id that does not parse as a Long, such as "abc", gives null: the action is
            // built with 0 so the error can carry it, and MangoABException(4001, null) is reported
            // instead.
            val productId = profile.productId.toLongOrNull()
            val action = ABEndpoints.SourceList(productId ?: 0)
            if (productId == null) {
                notifier.onError(action, MangoABException(4001, null))
            } else {
                queue.enqueueAction(action)
            }
        }
    }

    override fun getContact(sourceId: AB.SourceId, contactId: String) {
        val action = ABEndpoints.ContactGet.build(queue.serializer, sourceId, contactId)
        queue.enqueueAction(action)
    }

    override fun addContact(contact: AB.Contact) {
        // Adding needs an empty id; a non-empty one is logged with its stack trace and
        // breakInDebug is called, but the add is still enqueued.
        if (contact.id.isNotEmpty()) {
            val d = "нельзя добавлять существующий контакт"
            Log.wtf("assert", "$d\n${getCurrentStackTrace()}")
            breakInDebug()
        }

        val action = ABEndpoints.ContactAdd.build(queue.serializer, contact.sourceId, contact)
        queue.enqueueAction(action)
    }

    override fun updateContact(contact: AB.Contact) {
        // Update and delete need an existing id; an empty one gets the same assertion logging, and
        // the action is still enqueued.
        if (contact.id.isEmpty()) {
            val d = "нельзя обновить несуществующий контакт"
            Log.wtf("assert", "$d\n${getCurrentStackTrace()}")
            breakInDebug()
        }

        val action = ABEndpoints.ContactUpd.build(queue.serializer, contact.sourceId, contact)
        queue.enqueueAction(action)
    }

    override fun deleteContact(contact: AB.Contact) {
        if (contact.id.isEmpty()) {
            val d = "нельзя удалить несуществующий контакт"
            Log.wtf("assert", "$d\n${getCurrentStackTrace()}")
            breakInDebug()
        }

        val action = ABEndpoints.ContactDel.build(queue.serializer, contact.sourceId, contact.id)
        queue.enqueueAction(action)
    }
}
