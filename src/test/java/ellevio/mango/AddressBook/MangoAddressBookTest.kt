/*
 * The first test signs in to the address book on a started stubserver.BackendServer and drives it
 * through its listeners. It runs a search with newAddressBookLiteContactsProvider, then
 * getContact, updateContact and an update the server refuses, awaiting each until a callback sets
 * its variable. The second test exercises AddressBookNumberResolverImpl without any server. Its
 * ServerMiscInfo object only records each ContactsGetByPhone it is asked for, so replies are
 * delivered by calling a recorded handler by hand. The main looper is idled 300 ms at a time
 * before each request is checked.
 */
package ellevio.mango.AddressBook

import android.os.Looper
import com.pelmebex.talker.main.master.contacts.newAddressBookLiteContactsProvider
import ellevio.api.DetachedApi
import ellevio.errors.MangoABException
import ellevio.http.QueueEndpoint
import ellevio.mango.await
import ellevio.mango.signInMango
import ellevio.messenger.AuthStorage
import ellevio.messenger.CompanyInfo
import ellevio.messenger.ServerMiscInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import java.lang.reflect.Proxy
import java.time.Duration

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
            // One source serves every search, read and update in this test.
            val source = AB.SourceId(0, 100001, ABSourceType.VPBX.value)

            // the contacts list's search, as AddressBookSection runs it
            var found: List<AB.Contact>? = null
            var errorOf: Throwable? = null
            val search = newAddressBookLiteContactsProvider(object : MangoAddressBook.Contacts.Listener {
                override fun onGotContacts(action: QueueEndpoint, list: List<AB.Contact>, cursorInfo: ABEndpoints.CursorState.Info) { found = list }
                override fun onError(action: QueueEndpoint, error: Throwable) { errorOf = error }
            })
            search.getBySource(1, listOf(source), 50, "Orlov")
            // The wait ends on either a result or an error, so a failure surfaces in the !! and
            // the assertions that follow.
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
            // The found contact is asked for by its source and id, and the answer comes through
            // onGotContact.
            book.getContact(source, found!!.single().id)
            await { got != null || errorOf != null }
            assertEquals("Dave Orlov", got!!.name)
            assertEquals(source, got!!.sourceId)

            // copy keeps the id and source, so the update addresses the same contact.
            book.updateContact(got!!.copy(name = "Dave Orlov-Smith"))
            await { updated != null || errorOf != null }
            assertEquals("Dave Orlov-Smith", updated!!.name)
            // found is reset so the second search's result cannot be mistaken for the first.
            found = null
            search.getBySource(2, listOf(source), 50, "Orlov-Smith")
            await { found != null }
            // The renamed contact is found under its new name with the same id.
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

    /** The number resolver's batches against a server that answers when told: no sign-in. */
    @Test
    fun numberResolverKeepsEveryBatchAndTheCurrentReply() {
        // Every request the resolver makes, in order, and reply always answers the last one.
        val asked = mutableListOf<DetachedApi.ContactsGetByPhone>()
        val server = object : ServerMiscInfo {
            override fun getContactsByNumber(callContextId: Long?, numbers: List<String>, callback: (DetachedApi.ContactsGetByPhone, Map<String, List<AB.Contact>>) -> Unit) {
                asked += DetachedApi.ContactsGetByPhone(callContextId, numbers, callback)
            }
            override fun fetchCompanyByPhone(phone: String, callback: (CompanyInfo) -> Unit) {}
        }
        // A MangoAddressBook proxy whose every call returns null.
        val book = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MangoAddressBook::class.java)) { _, _, _ -> null } as MangoAddressBook
        val resolver = AddressBookNumberResolverImpl(book, server)
        // Dave is the contact that every reply maps a number to.
        val dave = AB.Contact(AB.SourceId(0, 1, ABSourceType.VPBX.value), "4", ABContactType.PERSON, "Dave", null, "", null, "",
            website = "", comment = "", phones = emptyList(), emails = emptyList())
        // Moves the main looper's clock 300 ms forward, running whatever has become due.
        fun fetch() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Answers the latest request through its own handler, mapping number to a list holding
        // only dave.
        fun reply(number: String) = asked.last().let { it.handler(it, mapOf(number to listOf(dave))) }

        // a number with a plus and spaces is found again once its reply has come
        resolver.getByNumber("+7 999 000-00-04", null)
        fetch()
        reply("+7 999 000-00-04")
        // This second lookup for the same number is answered from what the reply stored.
        assertEquals("Dave", resolver.getByNumber("+7 999 000-00-04", null)?.name)

        // a reply asked for before an erase does not stand for the one asked after it
        resolver.getByNumber("101", null)
        fetch()
        // old is the request for 101, made before eraseAll.
        val old = asked.last()
        resolver.eraseAll()
        resolver.getByNumber("102", null)
        fetch()
        // The old request is answered only after the erase, and with nothing, before the reply to
        // 102 arrives.
        old.handler(old, emptyMap())
        reply("102")
        assertEquals("Dave", resolver.getByNumber("102", null)?.name)

        // a third call's number joins the pending batches without dropping any of them
        resolver.getByNumber("201", 1L)
        // The three numbers come from call context 1, no context and context 2.
        resolver.getByNumber("202", null)
        resolver.getByNumber("203", 2L)
        fetch()
        // The last request asks for all three numbers together.
        assertEquals(setOf("201", "202", "203"), asked.last().query.toSet())
    }
}
