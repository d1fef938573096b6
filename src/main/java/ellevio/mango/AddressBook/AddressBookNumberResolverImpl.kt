package ellevio.mango.AddressBook

import ellevio.api.DetachedApi
import ellevio.classes.Listeners
import ellevio.http.QueueEndpoint
import ellevio.messenger.ServerMiscInfo
import ellevio.singletons.Log
import ellevio.utils.getAsNormalizedPhone
import ellevio.utils.uiHandler

/**
 * Resolves phone numbers to address book contacts by batching lookups to the server and caching
 * the results. Any address book change clears the whole cache.
 */
class AddressBookNumberResolverImpl(
	mangoAddressBook: MangoAddressBook,
	private val serverProxy: ServerMiscInfo
): AddressBookNumberResolver {

	private var isWorking = false
	/** The numbers of the request in flight; a reply to any other request is stale. */
	private var inFlight: List<String>? = null
	private val listeners = Listeners<AddressBookNumberResolver.Listener>()
	private val cache = mutableMapOf<String, AB.Contact?>()
	private val pendingSearch = mutableMapOf<Long?, MutableSet<String>>()
	private val mangoAddressBookListener = object: MangoAddressBook.Listener {

		override fun onContactRemoved(sourceId: AB.SourceId, contactId: String) {
			refreshAll()
		}

		override fun onContactAdded(contact: AB.Contact) {
			refreshAll()
		}

		override fun onContactUpdated(contact: AB.Contact) {
			refreshAll()
		}

		override fun onGotContact(contact: AB.Contact) {
			refreshAll()
		}

		override fun onError(action: QueueEndpoint, error: Throwable) {
		}

	}
	private val fetchContactsTask = Runnable {
		fetchContacts()
	}

	init {
		mangoAddressBook.addListener(mangoAddressBookListener)
	}

	override fun getByNumber(number: String, callContextId: Long?): AB.Contact? {
		val normalizedNumber = number.getAsNormalizedPhone()
		return if (cache.containsKey(normalizedNumber)) {
			val result = cache[normalizedNumber]
			Log.p(TAG, "#abn getByNumber($normalizedNumber, $callContextId) = ${result?.name}")
			result
		} else {
			Log.p(TAG, "#abn getByNumber($normalizedNumber, $callContextId) – requested")
			// Marks the number as requested. Repeat calls return null without queueing it again
			// until refreshAll or eraseAll clears the cache.
			cache[normalizedNumber] = null
			// Calls with ID have maximum priority
			if (callContextId == null || pendingSearch.isEmpty() || pendingSearch.containsKey(callContextId) == true) {
				pendingSearch.getOrPut(callContextId) { mutableSetOf() }.add(number)
			}
			// Some pending calls without data are in the wild.
			// It can cause spamming with meaningless requests.
			// This code merges some of these calls into one.
			else {
				// Without 'callContextId'
				val stored = pendingSearch.entries.first()
				// Merges every pending set into the first, re-keyed under null, so this number
				// joins that set instead of opening another call-specific batch.
				if (stored.key != null) {
					pendingSearch.values.drop(1).forEach(stored.value::addAll)
					pendingSearch.clear()
					pendingSearch[null] = stored.value
				}
				stored.value.add(number)
			}
			fetchContactsDebounced()
			null
		}
	}

	override fun addListener(listener: AddressBookNumberResolver.Listener) = listeners.addListener(listener)

	override fun removeListener(listener: AddressBookNumberResolver.Listener) = listeners.removeListener(listener)

	override fun eraseAll() {
		isWorking = false
		cache.clear()
		pendingSearch.clear()
	}

	private fun refreshAll() {
		// Notify about removed contacts
		cache.clear()
		listeners.__listeners.forEach {
			it.onAddressBookContactNames(emptyMap())
		}
		fetchContactsDebounced()
	}

	private fun fetchContactsDebounced() {
		if (!isWorking && pendingSearch.isNotEmpty()) {
			uiHandler.postDelayed(fetchContactsTask, DEBOUNCE_INTERVAL)
		}
	}

	private fun fetchContacts() {
		// Every postDelayed adds another run. The first one to fire cancels the rest, so a burst
		// of requests makes one fetch about 300 ms after the first.
		uiHandler.removeCallbacks(fetchContactsTask)
		if (!isWorking && pendingSearch.isNotEmpty()) {
			isWorking = true
			// A call-specific batch is sent first. The null-keyed batch goes only when no other
			// key is left.
			val callContextId = pendingSearch.keys.firstOrNull { it != null }
			val nonFullList = pendingSearch.remove(callContextId)
			if (nonFullList.isNullOrEmpty()) {
				Log.w(TAG, "#abn fetch for empty list")
			} else {
				// At most 100 numbers per request, and the rest stay queued under the same key.
				// For example, 250 numbers take three requests: 100, 100 and 50.
				val fullList = nonFullList.take(100)
				nonFullList.removeAll(fullList)
				if (nonFullList.isNotEmpty()) {
					pendingSearch[callContextId] = nonFullList
				}
				Log.p(TAG, "#abn fetch for callContextId: $callContextId, numbers: $fullList")
				inFlight = fullList
				serverProxy.getContactsByNumber(callContextId, fullList, ::getContactHandler)
			}
		}
	}

	private fun contactByPriority(contacts: List<AB.Contact>): AB.Contact? {
		var vpbx: AB.Contact? = null
		var amo: AB.Contact? = null
		var bitrix: AB.Contact? = null
		var exch: AB.Contact? = null
		var google: AB.Contact? = null
		var unknown: AB.Contact? = null
		contacts.forEach { contact ->
			when (contact.sourceId.knownType) {
				null -> if (unknown == null) unknown = contact
				ABSourceType.VPBX -> if (vpbx == null) vpbx = contact
				ABSourceType.AMO -> if (amo == null) amo = contact
				ABSourceType.BITRIX -> if (bitrix == null) bitrix = contact
				ABSourceType.EXCH -> if (exch == null) exch = contact
				ABSourceType.GOOGLE -> if (google == null) google = contact
			}
		}
		// Order is VPBX, AMO, BITRIX, EXCH, GOOGLE, then an unknown source. Within a source, the
		// first contact in the list wins.
		return vpbx ?: amo ?: bitrix	?: exch ?: google ?: unknown
	}

	private fun getContactHandler(action: DetachedApi.ContactsGetByPhone, foundContacts: Map<String, List<AB.Contact>>) {
		// eraseAll clears isWorking, so a reply still in flight is ignored, also once a newer
		// request is in flight.
		if (!isWorking || action.query !== inFlight) {
			// Drop old responses
			return
		}
		isWorking = false
		Log.p(TAG, "#abn got for ${action.query} -> $foundContacts")
		val names = mutableMapOf<String, AB.Contact?>()
		action.query.forEach {
			// Numbers with no match are cached as null and are not asked for again until a
			// refresh.
			val contact = foundContacts[it]?.let(::contactByPriority)
			names[it] = contact
			// Cached under the normalized form that getByNumber looks up; listeners get the number as asked.
			cache[it.getAsNormalizedPhone()] = contact
		}
		listeners.__listeners.forEach {
			it.onAddressBookContactNames(names)
		}
		// Sends the next queued batch, if any.
		fetchContactsDebounced()
	}

	companion object {
		private const val TAG = "AddressBookNumberResolver"
		private const val DEBOUNCE_INTERVAL = 300L
	}

}
