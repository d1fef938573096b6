package ellevio.mango.AddressBook

import com.pelmebex.talker.main.master.contacts.newAddressBookLiteContactsProvider
import ellevio.errors.MangoABException
import ellevio.http.QueueEndpoint
import ellevio.mango.await
import ellevio.mango.signInMango
import ellevio.messenger.AuthStorage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** The company address book against the back-end stand-in: search, one contact, an edit and a refused edit. */
@RunWith(RobolectricTestRunner::class)
class MangoAddressBookTest {
    @Test
    fun searchGetAndEditContact() {
        val backend = stubserver.BackendServer().seed().start()
        backend.pointApp(RuntimeEnvironment.getApplication())
        val authStorage = Injekt.get<AuthStorage>()
        try {
            signInMango()
            val source = AB.SourceId(0, 100001, ABSourceType.VPBX.value)

            // the contacts list's search, as AddressBookSection runs it
            var found: List<AB.Contact>? = null
            var errorOf: Throwable? = null
            val search = newAddressBookLiteContactsProvider(object : MangoAddressBook.Contacts.Listener {
                override fun onGotContacts(action: QueueEndpoint, list: List<AB.Contact>, cursorInfo: ABEndpoints.CursorState.Info) { found = list }
                override fun onError(action: QueueEndpoint, error: Throwable) { errorOf = error }
            })
            search.getBySource(1, listOf(source), 50, "Orlov")
            await { found != null || errorOf != null }
            assertEquals(listOf("Dave Orlov"), found!!.map { it.name })
            assertEquals("+79990000004", found!!.single().phones.single().phone)

            val book = Injekt.get<MangoAddressBook>()
            var got: AB.Contact? = null
            var updated: AB.Contact? = null
            val listener = object : MangoAddressBook.Listener {
                override fun onGotContact(contact: AB.Contact) { got = contact }
                override fun onContactUpdated(contact: AB.Contact) { updated = contact }
                override fun onError(action: QueueEndpoint, error: Throwable) { errorOf = error }
            }
            book.addListener(listener)
            book.getContact(source, found!!.single().id)
            await { got != null || errorOf != null }
            assertEquals("Dave Orlov", got!!.name)
            assertEquals(source, got!!.sourceId)

            book.updateContact(got!!.copy(name = "Dave Orlov-Smith"))
            await { updated != null || errorOf != null }
            assertEquals("Dave Orlov-Smith", updated!!.name)
            found = null
            search.getBySource(2, listOf(source), 50, "Orlov-Smith")
            await { found != null }
            assertEquals(listOf(got!!.id), found!!.map { it.id })

            // a contact without a name is refused: the address book's validation code reaches the listener
            book.updateContact(got!!.copy(name = ""))
            await { errorOf != null }
            assertEquals(4001, (errorOf as MangoABException).apiCode)
            book.removeListener(listener)
        } finally {
            authStorage.deauthorize(false)
            backend.stop()
        }
    }
}
