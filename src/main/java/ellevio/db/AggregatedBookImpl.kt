/*
 * Resolves a phone number or SIP id to an AggregatedContact by searching, in order, roster vcards,
 * conference rooms, personal contacts, device contacts and the address-book resolver. Results are
 * cached under the normalized key number and announced through AggregatedBookNotifier. Lookups and
 * the rebuild of rosterMap, an index from normalized number to roster account, run on a
 * single-thread executor. The index is rebuilt when roster or vcard listeners fire. `find` hands
 * back the cached entry or the caller's "updating" placeholder at once, and the real answer
 * arrives later through reportResult. reportResult updates only numbers that already have a cache
 * entry, and a better entry replaces a worse one only by type preference.
 */
package ellevio.db

import ellevio.messenger.AggregatedContact
import ellevio.messenger.BaseContact
import ellevio.messenger.Company
import ellevio.messenger.ConferenceRoom
import ellevio.messenger.DeviceContact
import ellevio.messenger.FullName
import ellevio.messenger.MangoUserInfo
import ellevio.messenger.PersonalContact
import ellevio.messenger.Vcard
import ellevio.singletons.Log
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import ellevio.api.mySipAccount
import ellevio.classes.Storage
import ellevio.mango.AddressBook.AB
import ellevio.mango.AddressBook.AddressBookNumberResolver
import ellevio.messenger.AggregatedBook
import ellevio.messenger.AggregatedContact.AggregatedNumber
import ellevio.messenger.CallMessage.ConferenceMember
import ellevio.messenger.CallMessage.ConferenceMemberDescription
import ellevio.messenger.ConferenceRoomStorage
import ellevio.messenger.DeviceContactsStorage
import ellevio.messenger.RosterContact
import ellevio.messenger.RosterStorage
import ellevio.messenger.VcardStorage
import ellevio.messenger.PersonalContactsStorage
import ellevio.utils.AnkoAsyncContext
import ellevio.utils.async
import ellevio.utils.currentStackTrace
import ellevio.utils.getAsFormattedPhone
import ellevio.utils.getExtractNormalizedPhoneFromSip
import ellevio.utils.getFindPhone
import ellevio.utils.isPhoneNumber
import ellevio.utils.postDebounced
import ellevio.utils.splitSearchTokens
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.uiHandler
import ellevio.utils.uiThread

/**
 * Splits at the first space only. For example, "Anna Maria Berg" becomes FullName("Anna", "Maria
 * Berg") and "Anna " becomes FullName("Anna", null). A string without a space goes whole into the
 * single-argument FullName.
 */
internal fun String.splitToFullName(): FullName {
    val pos = indexOf(' ')
    return if (pos != -1) {
        FullName(substring(0, pos), substring(pos + 1, length).ifBlank { null })
    } else {
        FullName(this)
    }
}

/**
 * Matches only a non-null, non-blank string whose normalized form equals the already-normalized
 * key, so a null key never matches.
 */
private fun String?.looksLike(normalizedKeyNumber: String?): Boolean {
    return this != null &&
            !isBlank() &&
            AggregatedContact.normalizeNumberForFilter(this) == normalizedKeyNumber
}

/**
 * SIP ids are tried first, in list order, and then the internal extension. The first hit returns a
 * ROSTER contact whose number keeps the vcard's own spelling, while keyNumber keeps the caller's
 * form. The Company has an empty name and only department and position.
 */
internal fun Vcard.filterBySipOrInternal(
    account: String,
    keyNumber: String,
    normalizedKeyNumber: String?,
    mangoInfo: MangoUserInfo
): AggregatedContact? {
    mangoInfo.general.sipIds?.let {
        if (it.isNotEmpty()) {
            for (sipId in it) {
                if (sipId.looksLike(normalizedKeyNumber)) {
                    return AggregatedContact(
                        false,
                        account,
                        AggregatedContact.AggregatedType.ROSTER,
                        displayName,
                        avatarUri,
                        AggregatedContact.AggregatedNumber(
                            sipId,
                            keyNumber,
                            AggregatedContact.AggregatedNumberType.SIP
                        ),
                        Company("", mangoInfo.general.department ?: "", mangoInfo.general.position ?: "")
                    )
                }
            }
        }
    }
    mangoInfo.telephony?.extension?.let { internalNum ->
        if (internalNum.looksLike(normalizedKeyNumber)) {
            return AggregatedContact(
                false,
                account,
                AggregatedContact.AggregatedType.ROSTER,
                displayName,
                avatarUri,
                AggregatedContact.AggregatedNumber(
                    internalNum,
                    keyNumber,
                    AggregatedContact.AggregatedNumberType.INTERNAL
                ),
                Company("", mangoInfo.general.department ?: "", mangoInfo.general.position ?: "")
            )
        }
    }
    return null
}

/**
 * Only telephony numbers whose status is "on" can match, and a match is typed WORK. Null telephony
 * or a null or empty number list gives null.
 */
internal fun Vcard.filterByTelephony(
    account: String,
    keyNumber: String,
    normalizedKeyNumber: String?,
    mangoInfo: MangoUserInfo
): AggregatedContact? {
    val telephony = mangoInfo.telephony
    if (telephony?.numbers != null && telephony.numbers.isNotEmpty()) {
        for (phone in telephony.numbers) {
            val num = phone.number
            if (num != null && phone.status == "on" && num.looksLike(normalizedKeyNumber)) {
                return AggregatedContact(
                    false,
                    account,
                    AggregatedContact.AggregatedType.ROSTER,
                    displayName,
                    avatarUri,
                    AggregatedContact.AggregatedNumber(
                        num,
                        keyNumber,
                        AggregatedContact.AggregatedNumberType.WORK
                    ),
                    Company("", mangoInfo.general.department ?: "", mangoInfo.general.position ?: "")
                )
            }
        }
    }
    return null
}

/**
 * The room's authStrategy text fills the avatar slot of the contact, and the company is null.
 */
private fun ConferenceRoom.filter(keyNumber: String, normalizedKeyNumber: String?): AggregatedContact? {
    if (!number.looksLike(normalizedKeyNumber)) {
        return null
    }
    return AggregatedContact(
        false,
        account,
        AggregatedContact.AggregatedType.ROOM,
        name,
        authStrategy.toString(),
        AggregatedContact.AggregatedNumber(number, keyNumber, AggregatedContact.AggregatedNumberType.INTERNAL),
        null
    )
}

/**
 * Phones are checked before SIP ids, so a value present in both lists yields the phone variant. A
 * phone match takes its number type from the phone kind through byOrdinal.
 */
private fun BaseContact.filter(
    type: AggregatedContact.AggregatedType,
    keyNumber: String,
    normalizedKeyNumber: String?
): AggregatedContact? {
    phones?.let {
        for (num in it) {
            if (num.value.looksLike(normalizedKeyNumber)) {
                return AggregatedContact(
                    false,
                    account,
                    type,
                    name,
                    avatarUri,
                    AggregatedContact.AggregatedNumber(
                        num.value,
                        keyNumber,
                        AggregatedContact.AggregatedNumberType.byOrdinal(num.kindAsPhone.resourceId)
                    ),
                    company
                )
            }
        }
    }
    sipIds?.let {
        for (num in it) {
            if (num.value.looksLike(normalizedKeyNumber)) {
                return AggregatedContact(
                    false,
                    account,
                    type,
                    name,
                    avatarUri,
                    AggregatedContact.AggregatedNumber(num.value, keyNumber, AggregatedContact.AggregatedNumberType.SIP),
                    company
                )
            }
        }
    }
    return null
}

private fun PersonalContact.filter(keyNumber: String, normalizedKeyNumber: String?): AggregatedContact? {
    return filter(AggregatedContact.AggregatedType.PERSONAL, keyNumber, normalizedKeyNumber)
}

private fun DeviceContact.filter(keyNumber: String, normalizedKeyNumber: String?): AggregatedContact? {
    return filter(AggregatedContact.AggregatedType.DEVICE, keyNumber, normalizedKeyNumber)
}

/**
 * Collects normalized numbers of this vcard into result. When the name matches the tokens, every
 * eligible number is added; otherwise only numbers containing the raw query, ignoring case, are
 * added. A vcard without mangoInfo contributes nothing. An exception is logged and swallowed, and
 * numbers added before it stay in result.
 */
private fun Vcard.matchText(query: String, tokens: List<String>, result: MutableSet<String>) {
    val mangoInfo = mangoInfo ?: return
    val matchesName = displayName.matchTo(tokens)
    try {
        mangoInfo.general.sipIds?.let {
            for (sipId in it) {
                val normalizedSipId = AggregatedContact.normalizeNumberForFilter(sipId)
                if (matchesName || normalizedSipId.contains(query, true)) {
                    result.add(normalizedSipId)
                }
            }
        }
        mangoInfo.telephony?.let {
            it.extension?.let { internalNum ->
                if (internalNum.isNotBlank()) {
                    val normalized = AggregatedContact.normalizeNumberForFilter(internalNum)
                    if (matchesName || normalized.contains(query, true)) {
                        result.add(normalized)
                    }
                }
            }
            it.numbers?.let { list ->
                for (phone in list) {
                    val num = phone.number
                    // The same "on" rule as filterByTelephony and the rosterMap build, so disabled
                    // numbers are neither found by text nor resolved.
                    if (num != null && num.isNotBlank() && phone.status == "on") {
                        val normalizedMobile = AggregatedContact.normalizeNumberForFilter(num)
                        if (matchesName || normalizedMobile.contains(query, true)) {
                            result.add(normalizedMobile)
                        }
                    }
                }
            }
        }
    } catch (ex: Throwable) {
        Log.e("", "#Vcard.matchText exception: {$ex.message}", ex)
    }
}


private fun ConferenceRoom.matchText(query: String, tokens: List<String>, result: MutableSet<String>) {
    val normalizedNumber = AggregatedContact.normalizeNumberForFilter(number)
    if (name.matchTo(tokens) || normalizedNumber.contains(query, true)) {
        result.add(normalizedNumber)
    }
}

/**
 * Unlike the vcard version there is no blank check and no try/catch. Blank values can yield an
 * empty entry, which findNumbersByText removes at the end.
 */
private fun BaseContact.matchText(query: String, tokens: List<String>, result: MutableSet<String>) {
    var matchesName = name.matchTo(tokens)
    phones?.let {
        for (num in it) {
            val normalizedMobile = AggregatedContact.normalizeNumberForFilter(num.value)
            if (matchesName || normalizedMobile.contains(query, true)) {
                result.add(normalizedMobile)
            }
        }
    }
    sipIds?.let {
        for (num in it) {
            val normalizedSipId = AggregatedContact.normalizeNumberForFilter(num.value)
            if (matchesName || normalizedSipId.contains(query, true)) {
                result.add(normalizedSipId)
            }
        }
    }
}

class AggregatedBookImpl(
        private val roster: RosterStorage,
        private val vcards: VcardStorage,
        private val shared: PersonalContactsStorage,
        private val devicePhoneBook: DeviceContactsStorage,
        private val conferenceRoomStorage: ConferenceRoomStorage,
        private val addressBookNumberResolver: AddressBookNumberResolver

) : Storage<AggregatedBook.Listener, AggregatedBookNotifier>(AggregatedBookNotifier()), AggregatedBook {

    /**
     * The one worker thread serializes roster-map rebuilds, address-book updates and async
     * validations against each other. getContactSync does not use it and runs on the caller's
     * thread.
     */
    private val queue: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Keyed by normalized key number and guarded by synchronized(cache). An entry must exist
     * before reportResult will accept a result for that key.
     */
    private val cache = mutableMapOf<String, AggregatedContact>()
    /**
     * When address-book names arrive for a key present here, the same contact is also reported
     * under the mapped value.
     */
    private val phoneToSip: MutableMap<String, String> = Collections.synchronizedMap(mutableMapOf<String, String>())
    /**
     * Maps a normalized SIP id, extension or active number to its roster account. doValidateSync
     * uses it to pick one vcard instead of scanning the whole roster.
     */
    private val rosterMap: MutableMap<String, String> = Collections.synchronizedMap(mutableMapOf<String, String>())
    /**
     * Maps abonent id to a conference member description. It is rebuilt together with rosterMap
     * and guarded by synchronized(abonentIds).
     */
    private val abonentIds = mutableMapOf<Long, ConferenceMemberDescription>()

    private val abResolverListener = object : AddressBookNumberResolver.Listener {

        // Runs on the queue. Null entries are skipped. reportResult ignores keys with no cache
        // entry, so only numbers already requested through find or set are updated.
        override fun onAddressBookContactNames(changed: Map<String, AB.Contact?>) {
            if (changed.isEmpty()) return
            this@AggregatedBookImpl.async(queue) {
                Log.d(TAG, "#onAddressBookContactNames count: ${changed.size}")
                changed.forEach {
                    val (key, abContact) = it
                    abContact?.let {
                        // Company stays null when both position and organization name are empty;
                        // otherwise missing parts become empty strings.
                        val company = if (it.position.isEmpty() && it.org?.name.isNullOrEmpty())
                            null
                        else
                            Company(name = it.org?.name ?: "", department = "", position = it.position)
                        val rc = AggregatedContact(
                                false,
                                it.account,
                                AggregatedContact.AggregatedType.MANGO_AB,
                                it.name.splitToFullName(),
                                it.avatar,
                                AggregatedNumber(
                                        number = key.getAsFormattedPhone(),
                                        keyNumber = key,
                                        type = if (key.isPhoneNumber()) AggregatedContact.AggregatedNumberType.MOBILE else AggregatedContact.AggregatedNumberType.SIP),
                                company)
                        this@AggregatedBookImpl.reportResult(this, key, rc)
                        this@AggregatedBookImpl.phoneToSip[key]?.let {
                            this@AggregatedBookImpl.reportResult(this, it, rc)
                        }
                    }
                }
            }
        }
    }

    private val vcardListener = object : VcardStorage.Listener {
        // Rebuilds only when the changed vcard belongs to a roster account; other vcards never
        // enter rosterMap.
        override fun onVcardChanged(account: String, oldVcard: Vcard, newVcard: Vcard) {
            if (roster.get(account) != null) {
                uiHandler.postDebounced(updateRosterMapTask, 500)
            }
        }
    }

    private val rosterListener = object : RosterStorage.Listener {
        override fun onRosterContactChanged(contact: RosterContact) {}

        override fun onRosterChanged(roster: Map<String, RosterContact>) {
            uiHandler.postDebounced(updateRosterMapTask, 500)
        }

        override fun onRosterContactRemoved(account: String) {}
    }

    /**
     * A single Runnable instance is passed to postDebounced by both listeners.
     */
    private val updateRosterMapTask = Runnable {
        updateRosterMap()
    }

    init {
        addressBookNumberResolver.addListener(abResolverListener)
        vcards.addListener(vcardListener)
        roster.addListener(rosterListener)
    }

    private fun updateRosterMap() {
        async(queue) {
            updateRosterMapSync()
        }
    }

    /**
     * Clears both indexes and then refills them from the vcard of each roster account; accounts
     * without a cached vcard add nothing. While this runs, lookups can see a partial or empty map.
     * Callers use rosterMap.isEmpty() as the signal to rebuild.
     */
    private fun updateRosterMapSync() {
        Log.d(TAG, "#updateRosterMap")
        rosterMap.clear()
        synchronized(abonentIds) {
            abonentIds.clear()
        }
        roster.items().keys.forEach {
            val vcard = vcards.vcardOrNull(it)
            updateRosterMap(it, vcard)
        }
    }

    /**
     * The parameter roster is the account string and shadows the RosterStorage field. SIP ids and
     * the extension overwrite existing keys, but active numbers are added only when the key is
     * absent. So if account A's work number equals account B's SIP id, B wins whichever account is
     * processed first. For two equal work numbers, the first account processed keeps the key. An
     * exception is logged and entries added before it stay.
     */
    private fun updateRosterMap(roster: String, vcard: Vcard?) {
        if (vcard == null) return
        vcard.mangoInfo?.let {
            try {
                it.general.abonentId?.let { abonentId ->
                    synchronized(abonentIds) {
                        abonentIds.put(
                                key = abonentId,
                                value = ConferenceMemberDescription(
                                        account = roster,
                                        name = vcard.displayName,
                                        type = AggregatedContact.AggregatedType.ROSTER,
                                        avatarUri = vcard.avatarUri))
                    }
                }
                it.general.sipIds?.let {
                    if (it.isNotEmpty()) {
                        it.forEach {
                            val key = AggregatedContact.normalizeNumberForFilter(it)
                            this.rosterMap.put(key, roster)
                        }
                    }
                }
                it.telephony?.extension?.let {
                    val key = AggregatedContact.normalizeNumberForFilter(it)
                    this.rosterMap.put(key, roster)
                }
                it.telephony?.numbers?.let {
                    if (it.isNotEmpty()) {
                        for (number in it) {
                            number.number?.let {
                                // only numbers with status "on" are mapped
                                if (number.status == "on") {
                                    val key = AggregatedContact.normalizeNumberForFilter(it)
                                    if (!this.rosterMap.containsKey(key)) {
                                        this.rosterMap.put(key, roster)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (e: Throwable) {
                Log.e(TAG, "#updateRosterMap exception: {$e.message}", e)
            }
        }
    }

    /**
     * Search order: the roster vcard found through rosterMap (SIP or extension, then active work
     * number), then conference rooms, personal contacts, device contacts, and finally the address
     * book. The first hit wins and null means nothing matched. key is the normalized form used for
     * comparison, while keyNumber is kept verbatim in the result.
     */
    private fun doValidateSync(keyNumber: String, callContextId: Long?): AggregatedContact? {
        Log.p(TAG, "#doValidateSync $keyNumber")

        val key = AggregatedContact.normalizeNumberForFilter(keyNumber)
        var roterContact: AggregatedContact? = null

        // rosterMap yields at most one candidate account. If that vcard does not match, for
        // example because the number is no longer "on", the search falls through to the other
        // sources.
        rosterMap[key]?.let { roster ->
            vcards.vcardOrNull(roster)?.let { vcard ->
                try {
                    vcard.mangoInfo?.let { mangoInfo ->
                        var contact = vcard.filterBySipOrInternal(roster, keyNumber, key, mangoInfo)
                        if (contact != null) {
                            return contact
                        }
                        else {
                            contact = vcard.filterByTelephony(roster, keyNumber, key, mangoInfo)
                            contact?.let {
                                roterContact = contact
                            }
                        }
                    }
                }
                catch (e: Throwable) {
                    // A failing vcard does not abort the lookup; the search continues with
                    // conference rooms.
                    Log.e("AggregatedContact", "#Vcard.filter exception: {$e.message}", e)
                }
            }
        }

        roterContact?.let {
            return it
        }

        conferenceRoomStorage.items().forEach { (_, conferenceRoom) ->
            val rc = conferenceRoom.filter(keyNumber, key)
            rc?.let { return it }
        }

        shared.getContactsSync().forEach {
            val rc = it.filter(keyNumber, key)
            rc?.let { return it }
        }

        devicePhoneBook.contacts().forEach {
            val rc = it.filter(keyNumber, key)
            rc?.let { return it }
        }

        // When getFindPhone gives a different form and the first address-book lookup for keyNumber
        // returns nothing, the resolver is asked a second time with that form.
        val fkey = keyNumber.getFindPhone() ?: keyNumber

        var abContact: AB.Contact? = addressBookNumberResolver.getByNumber(keyNumber, callContextId)
        if (fkey != keyNumber && abContact == null)
            abContact = addressBookNumberResolver.getByNumber(fkey, callContextId)
        abContact?.let {
            val company = if (it.position.isEmpty() && it.org?.name.isNullOrEmpty())
                null
            else
                Company(name = it.org?.name ?: "", department = "", position = it.position)
            return AggregatedContact(
                    false,
                    it.account,
                    AggregatedContact.AggregatedType.MANGO_AB,
                    it.name.splitToFullName(),
                    it.avatar,
                    AggregatedNumber(
                            number = keyNumber.getAsFormattedPhone(),
                            keyNumber = keyNumber,
                            type = if (keyNumber.isPhoneNumber()) AggregatedContact.AggregatedNumberType.MOBILE else AggregatedContact.AggregatedNumberType.SIP),
                    company)

        }
        return null
    }

    /**
     * Queues doValidateSync. A null result reports nothing, so the cache keeps the updating
     * placeholder that getContact stored.
     */
    private fun validate(keyNumber: String, callContextId: Long?) {
        Log.p(TAG, "#validate $keyNumber")
        async(queue) {
            val rc = doValidateSync(keyNumber, callContextId);
            rc?.let {
                reportResult(this, keyNumber, it)
            }
        }
    }

    /**
     * Returns null and notifies nobody when the key has no cache entry, for example after
     * eraseAll. If the entry is not updating and every compared field is equal, the old entry is
     * returned without a notification. An updating entry is always replaced. A settled entry is
     * replaced only when the new type isPreferred over it; otherwise the old entry is returned
     * unchanged. Notification goes through the async context's uiThread when one is given, else
     * through uiHandler.post.
     */
    private fun reportResult(asyncContext: AnkoAsyncContext<AggregatedBookImpl>?, keyNumber: String, roRC: AggregatedContact): AggregatedContact? {
        synchronized(cache) {
            cache[keyNumber]?.let {
                if (!it.updating &&
                        roRC.type == it.type &&
                        roRC.account == it.account &&
                        roRC.avatar == it.avatar &&
                        roRC.name.compareTo(it.name, true) == 0 &&
                        roRC.number.keyNumber == it.number.keyNumber &&
                        roRC.number.number == it.number.number &&
                        roRC.number.type == it.number.type) {
                    Log.p(TAG, "#reportResult $keyNumber not changed")
                    return it
                }
                // Because the updating check comes first, reporting the placeholder itself while
                // it is still cached replaces it with itself and notifies. That is how getContact
                // announces the pending state.
                if (it.updating || roRC.type.isPreferred(it.type)) {
                    Log.p(TAG, "#reportResult $keyNumber : ${roRC.name}, ${roRC.type}")
                    cache[keyNumber] = roRC
                }
                else {
                    return it
                }
            } ?: run {
                Log.i(TAG, "#reportResult получен ответ для номера на который не было запроса")
                return null
            }
        }
        asyncContext?.let {
            it.uiThread {
                this@AggregatedBookImpl.notifier.notifyContactChanged(keyNumber, roRC)
            }
            return roRC
        }
        uiHandler.post {
            this@AggregatedBookImpl.notifier.notifyContactChanged(keyNumber, roRC)
        }
        return roRC
    }

    /**
     * Expects an updating default; otherwise it only logs. A missing or UNKNOWN entry is replaced
     * by the default, but the previous entry is what gets returned. Only a completely missing
     * entry schedules work: rebuild rosterMap if it is empty, announce the placeholder, then hop
     * to the UI thread to call validate. For an UNKNOWN entry, the default is stored, the UNKNOWN
     * entry is returned and no lookup is scheduled.
     */
    private fun getContact(keyNumber: String, callContextId: Long?, default: AggregatedContact): AggregatedContact {
        if (!default.updating) {
            Log.wtf("check", (TAG + " #getContact default.updating must be true") + "\n" + currentStackTrace)
        }
        val rc = synchronized(cache) {
            cache[keyNumber].let {
                if (it == null || it.type == AggregatedContact.AggregatedType.UNKNOWN) {
                    cache[keyNumber] = default
                }
                return@let it
            }
        }
        if (rc == null) {
            Log.p(TAG, "#getContact $keyNumber")
            async(queue) {
                if (rosterMap.isEmpty())
                    updateRosterMapSync()
                reportResult(this, keyNumber, default)
                this@async.uiThread {
                    validate(keyNumber, callContextId)
                }
            }
        }
        return rc ?: default
    }

    /**
     * Meant for worker threads; the UI-thread check only logs. It resolves inline on the caller's
     * thread rather than on queue. A missing or still-updating entry is looked up again. rc
     * becomes whatever reportResult keeps, which may be an older entry of preferred type. If
     * nothing is found, the earlier entry or the default is returned.
     */
    private fun getContactSync(keyNumber: String, callContextId: Long?, default: AggregatedContact): AggregatedContact {
        if (!default.updating) {
            Log.wtf("check", (TAG + " #getContactSync default.updating must be true") + "\n" + currentStackTrace)
        }
        if (uiHandler.looper.thread == Thread.currentThread()) {
            Log.wtf("check", (TAG + " #getContactSync wrong thread") + "\n" + currentStackTrace)
        }
        var rc = synchronized(cache) {
            cache[keyNumber].let {
                if (it == null || it.type == AggregatedContact.AggregatedType.UNKNOWN) {
                    cache[keyNumber] = default
                }
                return@let it
            }
        }
        if (rc == null || rc!!.updating) {
            Log.p(TAG, "#getContactSync $keyNumber")
            reportResult(null, keyNumber, default)
            if (rosterMap.isEmpty()) {
                updateRosterMapSync()
            }
            val updated = doValidateSync(keyNumber, callContextId)
            updated?.let {
                rc = reportResult(null, keyNumber, it)
            }
        }
        return rc ?: default
    }

    override fun find(number: String, default: AggregatedContact): AggregatedContact {
        return find(number, null, default, false)
    }

    /**
     * The key is the normalized phone extracted from a SIP address when possible, otherwise the
     * normalized number. Blank input, a blank key, or the key of the user's own SIP account
     * returns the default without caching or lookup.
     */
    override fun find(number: String, callContextId: Long?, default: AggregatedContact, sync: Boolean): AggregatedContact {
        if (number.isNotBlank()) {
            val keyNumber = number.getExtractNormalizedPhoneFromSip() ?: AggregatedContact.normalizeNumberForFilter(number)

            if (keyNumber.isNotBlank()) {
                if (keyNumber != mySipAccount) {
                    return if (sync) {
                        getContactSync(keyNumber, callContextId, default)
                    }
                    else {
                        getContact(keyNumber, callContextId, default)
                    }
                }
            }
        }
        return default
    }

    /**
     * Logs when called on the UI thread but still runs. Results come from a LinkedHashSet, so
     * duplicates across sources collapse and order follows the source order: roster, rooms,
     * personal, device.
     */
    override fun findNumbersByText(query: String): List<String> {
        Log.p(TAG, "#findNumbersByText $query")
        if (uiHandler.looper.thread == Thread.currentThread()) {
            Log.wtf("check", (TAG + " #findNumbersByText только для асинхронного использования") + "\n" + currentStackTrace)
        }
        // The empty-token check uses the untrimmed query, tokens come from the trimmed query, and
        // the substring test uses the raw query.
        if (query.splitSearchTokens().isEmpty()) return listOf()

        val allNumbers = mutableSetOf<String>()
        val allRosterContacts = roster.items().keys
        val queryTokens: List<String> = query.trim().splitSearchTokens()
        allRosterContacts.forEach {
            val c = vcards.vcardOrNull(it)
            c?.let {
                it.matchText(query, queryTokens, allNumbers)
            }
        }

        conferenceRoomStorage.items().forEach { (_, conferenceRoom) ->
            conferenceRoom.matchText(query, queryTokens, allNumbers)
        }

        shared.getContactsSync().forEach {
            it.matchText(query, queryTokens, allNumbers)
        }

        devicePhoneBook.contacts().forEach {
            it.matchText(query, queryTokens, allNumbers)
        }
        allNumbers.remove("")
        return allNumbers.toList()
    }

    /**
     * Overwrites the cache entry without the type-preference check in reportResult. The key is
     * normalized directly, without the SIP extraction that find applies.
     */
    override fun set(number: String, contact: AggregatedContact) {
        Log.p(TAG, "#set $number : ${contact.account}")
        val key = AggregatedContact.normalizeNumberForFilter(number)
        synchronized(cache) {
            cache[key] = contact
        }
        async {
            uiThread {
                notifier.notifyContactChanged(key, contact)
            }
        }
    }

    /**
     * An empty map schedules a rebuild on queue but does not wait for it, so an early call can
     * miss and fall back to a number lookup. That lookup is async, so it returns a cached or
     * default contact. An UNKNOWN result takes the member's display name when one is present.
     */
    override fun findByAbonentId(member: ConferenceMember, callContextId: Long?): ConferenceMemberDescription {
        val isEmpty = synchronized(abonentIds) {
            abonentIds.isEmpty()
        }
        if (isEmpty)
            updateRosterMap()
        member.abonentId?.let {
            synchronized(abonentIds) {
                abonentIds[it]
            }?.let {
                return it
            }
        }
        val keyNumber = member.number
        var contact = find(keyNumber, callContextId, AggregatedContact.defaultBy(keyNumber), false)
        val displayName = member.displayName
        if (contact.type == AggregatedContact.AggregatedType.UNKNOWN && !displayName.isNullOrEmpty()) {
            contact = contact.copy(name = FullName(displayName))
        }
        return ConferenceMemberDescription(
                name = contact.name,
                account = contact.account.takeIfNotEmpty(),
                type = contact.type,
                avatarUri = contact.avatar)
    }

    /**
     * Returns null when the id is not indexed. The triggered rebuild is async, so a retry is
     * needed after the first miss.
     */
    override fun findByAbonentId(abonentId: Long): ConferenceMemberDescription? {
        val isEmpty = synchronized(abonentIds) {
            abonentIds.isEmpty()
        }
        if (isEmpty)
            updateRosterMap()
        synchronized(abonentIds) {
            return abonentIds[abonentId]
        }
    }

    override fun resetAndClear() {
        eraseAll()
    }

    /**
     * Expected on the UI thread; otherwise it only logs. Clears the cache and all indexes under
     * the cache lock. Results still in flight on queue are then dropped by reportResult because
     * their keys are gone.
     */
    override fun eraseAll() {
        Log.d(TAG, "#eraseAll")
        if (uiHandler.looper.thread != Thread.currentThread()) {
            Log.wtf("check", (TAG + " #eraseAll wrong thread") + "\n" + currentStackTrace)
        }
        synchronized(cache) {
            cache.clear()
            phoneToSip.clear()
            synchronized(abonentIds) {
                abonentIds.clear()
            }
            rosterMap.clear()
        }
    }

    companion object {
        private val TAG = AggregatedBookImpl::class.java.name

    }
}
