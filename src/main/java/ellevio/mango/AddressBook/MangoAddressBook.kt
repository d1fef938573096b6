/*
 * Defines the address book contract: a top-level interface for sources and single-contact edits
 * with listener events, and a nested Contacts interface for paged contact lists with its own
 * listener. Both listener types share onError. The event methods of Listener have empty defaults,
 * so implementers override only what they need.
 */
package ellevio.mango.AddressBook

import ellevio.http.QueueEndpoint

interface MangoAddressBook {

	interface ErrorListener {
		fun onError(action: QueueEndpoint, error: Throwable)
	}

	interface Listener: ErrorListener {

		fun onContactAdded(contact: AB.Contact) {}

		fun onContactUpdated(contact: AB.Contact) {}

		fun onContactRemoved(sourceId: AB.SourceId, contactId: String) {}

		fun onGotContact(contact: AB.Contact) {}

		fun onGotSources(sources: List<AB.Source>) {}

	}

	interface Contacts {

		interface Listener: ErrorListener {

			fun onGotContacts(action: QueueEndpoint, list: List<AB.Contact>, cursorInfo: ABEndpoints.CursorState.Info)

		}

		/**
		 * query may be null; MangoABContactsImpl sends it as an empty string.
		 */
		fun getBySource(requestId: Int, sourceIds: List<AB.SourceId>, limit: Int, query: String?)

		fun getByCursor(requestId: Int, requiredPage: Int)

	}

	fun addListener(listener: Listener)

	fun removeListener(listener: Listener)

	fun eraseAll()

	fun getSources()

	fun getContact(sourceId: AB.SourceId, contactId: String)

	val availableSources: Map<String, AB.Source>

	fun addContact(contact: AB.Contact)

	fun updateContact(contact: AB.Contact)

	fun deleteContact(contact: AB.Contact)

}
