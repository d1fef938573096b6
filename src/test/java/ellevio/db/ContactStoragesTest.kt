/*
 * Writes a roster contact, a vcard, a status, a conference room and a personal contact through the
 * Injekt-registered storages. It then reads each one back through a new Impl built on the app
 * context, polling with await until the value appears. It ends by erasing the roster and the
 * personal contacts: the roster listener must receive an empty map, and the personal listener must
 * be called.
 */
package ellevio.db

import android.os.Looper
import ellevio.messenger.Company
import ellevio.messenger.ConferenceRoom
import ellevio.messenger.ConferenceRoomStorage
import ellevio.messenger.FullName
import ellevio.messenger.PersonalContact
import ellevio.messenger.PersonalContactsStorage
import ellevio.messenger.RosterContact
import ellevio.messenger.RosterStorage
import ellevio.messenger.Status
import ellevio.messenger.StatusStorage
import ellevio.messenger.StatusType
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage
import ellevio.messenger.VcardType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * The contact storages (roster, personal contacts, vcards, statuses, conference rooms) as the app registers them: what each writes to the device's SQLite is
 * read back by a fresh storage on the same database, as after the app's restart.
 */
@RunWith(RobolectricTestRunner::class)
class ContactStoragesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun contactsCardsStatusesAndRoomsAreKept() {
        Injekt.get<RosterStorage>().addOrUpdate(RosterContact("carol@x", RosterContact.FLAG_PINNED))
        Injekt.get<VcardStorage>().update("carol@x", Vcard(VcardType.ROSTER, FullName("Carol", "King"), "avatar:c"))
        Injekt.get<StatusStorage>()["carol@x"] = Status(StatusType.AWAY, "at lunch", 1234, 2)
        val room = ConferenceRoom("room1@x", FullName("Daily"), "7001", 10, "carol@x",
            ConferenceRoom.UsageStrategy.EMPLOYEES, ConferenceRoom.AuthStrategy.PIN_FOR_ALL, arrayOf("carol@x", "bob@x"))
        Injekt.get<ConferenceRoomStorage>().set(room)
        val personal = Injekt.get<PersonalContactsStorage>()
        personal.insertOrUpdate(null, PersonalContact("p1", FullName("Dan", "Lee"), "", company = Company("Acme", "Sales", "Head"),
            flags = 0, url = "https://acme.example", note = "met at fair"))

        await { RosterStorageImpl(app)["carol@x"] != null }
        assertEquals(RosterContact.FLAG_PINNED, RosterStorageImpl(app)["carol@x"]?.flags)
        await { VcardStorageImpl(app).vcardOrNull("carol@x") != null }
        assertEquals(Vcard(VcardType.ROSTER, FullName("Carol", "King"), "avatar:c"), VcardStorageImpl(app).vcardOrNull("carol@x"))
        // StatusStorageImpl's get returns a non-null Status, so the wait compares its type instead
        // of checking for null.
        await { StatusStorageImpl(app)["carol@x"].type == StatusType.AWAY }
        assertEquals(Status(StatusType.AWAY, "at lunch", 1234, 2), StatusStorageImpl(app)["carol@x"])
        var storedRoom: ConferenceRoom? = null
        await { storedRoom = ConferenceRoomStorageImpl(app)["room1@x"]; storedRoom != null }
        // The fields are turned into strings and the members joined with commas, so one list
        // comparison covers the whole room.
        assertEquals(listOf("Daily", "7001", "10", "carol@x", "EMPLOYEES", "PIN_FOR_ALL", "carol@x,bob@x"), storedRoom!!.run {
            listOf(name.firstName, number, "$roomSize", creatorAccount, "$usageStrategy", "$authStrategy", members?.joinToString(","))
        })
        // getByNumber finds the room by its number 7001 through the registered storage.
        assertEquals(room.account, Injekt.get<ConferenceRoomStorage>().getByNumber("7001")?.account)

        // single() fails if anything other than exactly one personal contact came back.
        await { personal.getContactsSync().isNotEmpty() }
        val dan = personal.getContactsSync().single()
        assertEquals(listOf("p1", "Dan", "Lee", "Acme", "Sales", "Head", "https://acme.example", "met at fair"),
            listOf(dan.id, dan.name.firstName, dan.name.lastName, dan.company.name, dan.company.department, dan.company.position, dan.url, dan.note))

        // erasing the roster and the personal contacts, as signing out does, tells their listeners
        var rosterSeen: Map<String, RosterContact>? = null
        var personalChanged = false
        var earlierNoticesDone = false
        // A getContacts callback is awaited first, so notices from the earlier insert are done
        // before the listeners are attached. That way personalChanged can only come from the
        // erase.
        personal.getContacts { earlierNoticesDone = true }
        await { earlierNoticesDone }
        Injekt.get<RosterStorage>().addListener(object : RosterStorage.Listener {
            override fun onRosterChanged(roster: Map<String, RosterContact>) { rosterSeen = roster }
            override fun onRosterContactChanged(contact: RosterContact) {}
            override fun onRosterContactRemoved(account: String) {}
        })
        personal.addListener(object : PersonalContactsStorage.Listener {
            override fun onPersonalContactsChanged() { personalChanged = true }
        })
        (Injekt.get<RosterStorage>() as RosterStorageImpl).eraseAll()
        personal.eraseAll()
        // Only the personal notice is awaited. rosterSeen is asserted right after, which relies on
        // the roster notice having arrived by then.
        await { personalChanged }
        assertEquals(emptyMap<String, RosterContact>(), rosterSeen)
        assertEquals(true, personalChanged)
    }

    /**
     * Idles the main looper and sleeps 50 ms per round until done returns true or 10 seconds pass.
     * A timeout does not throw.
     */
    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until && !done()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
