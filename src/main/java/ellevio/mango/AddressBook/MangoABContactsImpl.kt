/*
 * Fetches pages of address-book contacts for a profile through an AddressBookApi queue and passes
 * results and errors to one Contacts.Listener. getBySource starts a new search by resetting the
 * queue and its cursor state and then enqueuing a query action. getByCursor reads the cursor state
 * that getBySource set up to request another page. The queue's own listener routes its page
 * requests back into getByCursor. A missing productId, page or mode is reported through onError
 * with code 4001 instead of being enqueued.
 */
package ellevio.mango.AddressBook

import com.pelmebex.talker.App

import ellevio.errors.MangoABException
import ellevio.http.HttpQueueType
import ellevio.http.QueueEndpoint
import ellevio.messenger.AuthStorage
import ellevio.messenger.Profile

class MangoABContactsImpl(
	private val profile: Profile,
	authStorage: AuthStorage,
	private val listener: MangoAddressBook.Contacts.Listener
): MangoAddressBook.Contacts {

	private val queueListener = object: AddressBookApi.EventListener {

		override fun onContactAdded(contact: AB.Contact) {
			throw NotImplementedError("list api")
		}

		override fun onContactRemoved(sourceId: AB.SourceId, contactId: String) {
			throw NotImplementedError("list api")
		}

		override fun onContactUpdated(contact: AB.Contact) {
			throw NotImplementedError("list api")
		}

		override fun onGotContact(contact: AB.Contact) {
			throw NotImplementedError("list api")
		}

		override fun onSetSources(sources: List<AB.Source>) {
			throw NotImplementedError("list api")
		}

		override fun onError(action: QueueEndpoint, error: Throwable) = listener.onError(action, error)

		// The queue's page requests go through the same checks as outside calls.
		override fun getByCursor(requestId: Int, requiredPage: Int) = this@MangoABContactsImpl.getByCursor(requestId, requiredPage)

		override fun onGotContacts(action: QueueEndpoint, list: List<AB.Contact>, cursorInfo: ABEndpoints.CursorState.Info) =
			listener.onGotContacts(action, list, cursorInfo)

	}
	private val queue = AddressBookApi(HttpQueueType.Name.ADDRESS_BOOK_LISTS, authStorage, App.instance, queueListener)

	override fun getBySource(requestId: Int, sourceIds: List<AB.SourceId>, limit: Int, query: String?) {
		queue.reset(true)
		// The limit is clamped, so 0 becomes 1 and 1000 becomes 500.
		queue.cursorData.reset(sourceIds, limit.coerceIn(minimumValue = 1, maximumValue = 500))
		val productId = profile.productId.toLongOrNull()
		// The action is built even with no valid productId (sent as 0), so the error callback has
		// an action to report.
		val action = ABEndpoints.ContactsByQuery(
			requestId, productId ?: 0, queue.cursorData.sourceIds, queue.cursorData.limit,
			query ?: "", mapOf("name" to "ASC")
		)
		// The queue is started before the productId check, so it runs even when that check fails.
		queue.start()
		when {
			productId == null -> listener.onError(action, MangoABException(4001, "invalid 'productId'"))
			else -> queue.enqueueAction(action)
		}
	}

	override fun getByCursor(requestId: Int, requiredPage: Int) {
		val page = queue.cursorData.validateRequiredPage(requiredPage)
		// With no usable cursor, mode is empty and the check below reports an error.
		val (mode, cursor) = queue.cursorData.findClosestCursorMode(page) ?: ("" to "")
		val productId = profile.productId.toLongOrNull()
		val action = ABEndpoints.ContactsByCursor(requestId, productId ?: 0, mode, cursor, page)
		when {
			productId == null -> listener.onError(action, MangoABException(4001, "invalid 'productId'"))
			page == -1 -> listener.onError(action, MangoABException(4001, "invalid 'page'"))
			mode.isEmpty() -> listener.onError(action, MangoABException(4001, "invalid 'mode'"))
			else -> queue.enqueueAction(action)
		}
	}

}
