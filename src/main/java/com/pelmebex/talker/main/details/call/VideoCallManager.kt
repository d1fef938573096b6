/*
 * Keeps an in-memory list of VideoCall records and moves each one through stages keyed by
 * different ids: a make-call id at creation, the SIP call id once the SIP call exists, then a
 * credentials request id when the SIP call is ready. The server's credentials reply starts the
 * TrueConf call and sends the invitations. Conference creation goes through createConferenceLink,
 * and its reply fills internal_cid and url and hands the record to the caller's callback. Records
 * are never changed in place: each stage builds a copy and swaps it in through replace. Most
 * public methods return early when supportsVideo() is false.
 */
package com.pelmebex.talker.main.details.call

import android.content.Context
import android.os.Looper
import com.pelmebex.talker.CallService
import ellevio.api.myAccount
import ellevio.errors.ApiException
import ellevio.errors.AppException
import ellevio.errors.MangoApiException
import ellevio.errors.NetworkException
import ellevio.errors.VcsApiException
import ellevio.http.QueueEndpoint
import ellevio.mango.VCS.MangoSuVCS
import ellevio.mango.VCS.VCSApi
import ellevio.mango.VCS.VCSEndpoints
import ellevio.messenger.AuthStorage
import ellevio.messenger.Call
import ellevio.messenger.Chat
import ellevio.messenger.ChatType
import ellevio.messenger.Statistics
import ellevio.messenger.VcardStorage
import ellevio.singletons.Log
import ellevio.utils.currentStackTrace
import ellevio.utils.generateUniqueInt
import ellevio.utils.supportsVideo
import ellevio.video.TrueconfWrapper
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt
import java.util.UUID

/**
 * Отвечает за взаимодействие между присоединением к конференции и идентификаторами самого конференц-звонка и sip-звонка.
 * Также отвечает за оповещение вызывающих сторон о событиях, связанных с участием в конференции.
 */
class VideoCallManager(context: Context, private val authStorage: AuthStorage, private val trueconf: TrueconfWrapper, private val vcards: VcardStorage) {

    init {
        // нарушение условия только логируется, без исключения
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.wtf("assert", "запуск VideoCallManager возможен только в ui потоке\n$currentStackTrace")
        }
    }

    /**
     * Имя для видеозвонка если нет аутентифинкации.
     */
    var anonymousName = ""

    /**
     * Holds the record as it was when the TrueConf call started. When TrueConf reports the end of
     * the call, it ends that record's SIP call through CallService, but only if the record already
     * had a SIP call id.
     */
    inner class VideoCallListener(private val call: VideoCall) : TrueconfWrapper.Listener {
        override fun onEndCall() {
            if (call.sipCallId.isNotEmpty()) {
                CallService.endCall(call.sipCallId)
            }
        }
    }

    /**
     * Receives replies to requests made through suVCS and matches each reply to a record by the
     * requestId carried in its action.
     */
    private val suVCSListener = object : MangoSuVCS.Listener {
        override fun onConfCredentials(
                action: QueueEndpoint,
                internal_cid: String,
                trueconfServer: String,
                login: String,
                pass: String,
                trueconfConference: String
        ) {
            // Both the authorized and the web credentials requests carry a requestId. Any other
            // action falls back to -1, which finds a record only if one was stored with that id.
            val credentialsRequestId = (action as? VCSEndpoints.GetConfCredentials)?.requestId
                    ?: (action as? VCSEndpoints.GetWebConfCredentials)?.requestId ?: -1
            // A reply that matches no record, for example one arriving after eraseAll, is ignored.
            getByCredentialsId(credentialsRequestId)?.let { held ->
                if (held.participantUUID.isEmpty()) {
                    Log.wtf("assert", "на данном этапе participantUUID должен быть указан\n$currentStackTrace")
                }

                if (held.sipCallId.isEmpty()) {
                    Log.wtf("assert", "на данном этапе sipCallId должен быть указан\n$currentStackTrace")
                }
                // real_cid is stored here so that endCall can later end the TrueConf conference by
                // that id.
                val newItem = held.copy(internal_cid = internal_cid, real_cid = trueconfConference)
                replace(old = held, new = newItem)
                held.metricUsageType?.let { metricUsageType ->
                    injekt.get<Statistics>().reportVcsUsageEvent(metricUsageType)
                }
                // The listener gets newItem, so it sees the sipCallId the record has at this
                // moment.
                trueconf.makeCall(
                        server = trueconfServer,
                        login = login,
                        pass = pass,
                        conferenceId = trueconfConference,
                        listener = VideoCallListener(newItem)
                )
                // Invitations are sent only after makeCall. A null list sends none, and so does
                // the empty list from newCallFromLink.
                newItem.numbersToInvite?.forEach {
                    suVCS.inviteParticipant(internal_cid, it)
                }
            }
        }

        override fun onConferenceLink(action: QueueEndpoint, internal_cid: String, url: String) {
            val createConferenceId = (action as? VCSEndpoints.CreateConferenceLink)?.requestId ?: -1
            // The callback receives the updated record, with internal_cid and url filled in.
            getByCreateConferenceId(createConferenceId)?.let { held ->
                val newItem = held.copy(internal_cid = internal_cid, url = url)
                replace(old = held, new = newItem)
                newItem.createConferenceCallback?.invoke(newItem)
            }
        }

        // Each action type keeps its own requestId. That id is matched against the credentials id
        // or the create id, depending on the branch.
        override fun onError(action: QueueEndpoint, error: Throwable) {
            Log.e(TAG, error)
            val requestId = when (action) {
                is VCSEndpoints.CreateConferenceLink -> action.requestId
                is VCSEndpoints.GetConfCredentials -> action.requestId
                is VCSEndpoints.GetWebConfCredentials -> action.requestId
                else -> -1
            }

            // Only TokenExpired and UnableProceedCommand look up a record here and end its SIP
            // call. Any other error leaves tmp null, so a failed credentials request then gets no
            // statistics and no hang-up.
            var tmp: VideoCall? = when (error) {
                is MangoApiException.TokenExpired,
                is VcsApiException.UnableProceedCommand -> {
                    getByCredentialsId(requestId)?.also {
                        if (it.sipCallId.isNotEmpty()) {
                            CallService.endCall(it.sipCallId)
                        }
                    }
                }
                else -> null
            }

            // For a failed conference creation, the record is found by its create id whatever the
            // error was. The callback gets the unchanged record, whose url is still "", and this
            // replaces any value tmp got above.
            if (action is VCSEndpoints.CreateConferenceLink) {
                tmp = getByCreateConferenceId(requestId)
                tmp?.let {
                    it.createConferenceCallback?.invoke(it)
                }
            }

            // Statistics are sent only for records that carry a metric type. newCall and
            // newGroupCall set it to null, so their errors are not counted.
            tmp?.metricUsageType?.let {
                injekt.get<Statistics>().reportVcsUsageEvent(it,
                        when (error) {
                            is ApiException -> Statistics.VcsUsageError.ERROR_SERVER
                            is NetworkException -> Statistics.VcsUsageError.ERROR_NETWORK
                            is AppException -> Statistics.VcsUsageError.ERROR_CLIENT
                            else -> Statistics.VcsUsageError.ERROR_GENERIC
                        }, error.toString())
            }
        }
    }

    /**
     * suVCSListener has to be declared above this line. Properties initialize in declaration
     * order, so otherwise the listener would not yet be assigned when it is passed in here.
     */
    private val suVCS: MangoSuVCS = VCSApi(context, authStorage, suVCSListener)
    /**
     * Holds one record per call. Every lookup is a linear scan for the first match, and replace
     * checks that each id is unique.
     */
    private val items = mutableListOf<VideoCall>()

    /**
     * The name is read once, when a record is created, so later changes to anonymousName do not
     * affect existing records. When unauthorized it is "" unless anonymousName was set.
     */
    private fun myName(): String {
        return if (authStorage.isAuthorized) {
            vcards.vcard(myAccount).displayName.toString()
        } else {
            anonymousName
        }

    }

    fun getByCallId(sipCallId: String): VideoCall? {
        // A record without a SIP call yet has sipCallId "". getByCallId("") therefore returns such
        // a record.
        return items.find { it.sipCallId == sipCallId }
    }

    fun getByCredentialsId(id: Int): VideoCall? {
        return items.find { it.credentialsRequestId == id }
    }

    fun getByCreateConferenceId(id: Int): VideoCall? {
        return items.find { it.createConferenceRequestId == id }
    }

    fun getByMakeCallId(id: Int): VideoCall? {
        return items.find { it.sipMakeCallId == id }
    }

    /**
     * With video unsupported, the list is left untouched. The old record is removed before the
     * checks, so it is not reported as a duplicate of its own copy.
     */
    fun replace(old: VideoCall, new: VideoCall) {
        if (!supportsVideo()) {
            return
        }

        // This removes the first element equal to old. If none matches, nothing is removed and new
        // is still added.
        items.remove(old)

        if (!(new.sipCallId.isEmpty() || getByCallId(new.sipCallId) == null)) {
            Log.wtf("assert", "нельзя добавлять два VideoCall с одинаковым sipCallId\n$currentStackTrace")
        }
        if (!(new.credentialsRequestId == null || getByCredentialsId(new.credentialsRequestId) == null)) {
            Log.wtf("assert", "нельзя добавлять два VideoCall с одинаковым credentialsRequestId\n$currentStackTrace")
        }
        if (!(new.createConferenceRequestId == null || getByCreateConferenceId(new.createConferenceRequestId) == null)) {
            Log.wtf("assert", "нельзя добавлять два VideoCall с одинаковым createConferenceRequestId\n$currentStackTrace")
        }
        if (!(new.sipMakeCallId == null || getByMakeCallId(new.sipMakeCallId) == null)) {
            Log.wtf("assert", "нельзя добавлять два VideoCall с одинаковым sipMakeCallId\n$currentStackTrace")
        }
        // The duplicate checks above only log, so new is always added after them.
        items.add(new)
    }

    /**
     * Only sipMakeCallId is set. onNewSipCall later finds the record by that id and attaches the
     * SIP call id.
     */
    fun newCall(chat: Chat?): VideoCall? {
        if (!supportsVideo()) {
            return null
        }
        return VideoCall(participantUUID = UUID.randomUUID().toString(),
                myName = myName(),
                sipCallId = "",
                internal_cid = "",
                real_cid = "",
                url = "",
                numbersToInvite = null,
                chat = chat,
                sipMakeCallId = generateUniqueInt(),
                metricUsageType = null,
                credentialsRequestId = null,
                createConferenceRequestId = null,
                createConferenceCallback = null).also {
            items.add(it)
        }
    }

    fun newGroupCall(chat: Chat?, callback: (VideoCall) -> Unit): VideoCall? {
        if (!supportsVideo()) {
            return null
        }

        // A null chat also fails this check, so only group chats get past it.
        if (chat?.type != ChatType.GROUP_CHAT) {
            return null
        }

        // The invite list holds each member who is still in the chat, is not the current account
        // and has a known vcard with its primarySipId. If members is null, the list is empty.
        val sipIds = chat.members?.mapNotNull {
            if (it.notInChat || it.account == myAccount) {
                null
            } else {
                vcards.vcardOrNull(it.account)?.primarySipId
            }
        } ?: emptyList()

        val requestId = generateUniqueInt()

        return VideoCall(participantUUID = UUID.randomUUID().toString(),
                myName = myName(),
                sipCallId = "",
                internal_cid = "",
                real_cid = "",
                url = "",
                sipMakeCallId = generateUniqueInt(),
                chat = chat,
                numbersToInvite = sipIds,
                metricUsageType = null,
                credentialsRequestId = null,
                createConferenceRequestId = requestId,
        createConferenceCallback = callback
        )
                .also {
                    // The record is added before the request is sent, so the reply in
                    // onConferenceLink can find it by requestId.
                    items.add(it)
                    suVCS.createConferenceLink(requestId)
                }
    }

    /**
     * Works like newGroupCall, but the caller supplies the numbers and the metric type, and no
     * chat is linked.
     */
    fun newConference(numbersToInvite: List<String>?, metricUsageType: Statistics.VcsUsageType?, callback: (VideoCall) -> Unit): VideoCall? {
        if (!supportsVideo()) {
            return null
        }

        val id = generateUniqueInt()

        return VideoCall(participantUUID = UUID.randomUUID().toString(),
                myName = myName(),
                sipCallId = "",
                internal_cid = "",
                real_cid = "",
                url = "",
                sipMakeCallId = generateUniqueInt(),
                numbersToInvite = numbersToInvite,
                chat = null,
                metricUsageType = metricUsageType,
                credentialsRequestId = null,
                createConferenceRequestId = id,
                createConferenceCallback = callback
        )
                .also {
                    items.add(it)
                    suVCS.createConferenceLink(id)
                }
    }

    fun newCallFromLink(internalCid: String, metricUsageType: Statistics.VcsUsageType?): VideoCall? {
        if (!supportsVideo()) {
            return null
        }
        // The conference id is already known, so no createConferenceLink is sent. The flow
        // continues with onSipCallReady.
        return VideoCall(participantUUID = UUID.randomUUID().toString(),
                myName = myName(),
                sipCallId = "",
                real_cid = "",
                url = "",
                chat = null,
                sipMakeCallId = generateUniqueInt(),
                numbersToInvite = listOf(),
                metricUsageType = metricUsageType,
                credentialsRequestId = null,
                createConferenceRequestId = null,
                createConferenceCallback = null,
                internal_cid = internalCid).also {
                    items.add(it)
        }

    }

    /**
     * После того как звонок установлен на него можно встать.
     */

    fun onSipCallReady(vcall: VideoCall?, sipCall: Call) {
        if (!supportsVideo()) {
            return
        }

        // An empty callId is logged and then makes the method return without doing anything.
        if (sipCall.callId.isEmpty()) {
            Log.wtf("assert", "callId не может быть пустым\n$currentStackTrace")
        }

        if (sipCall.callId.isEmpty()) {
            return
        }

        // Mismatches are only logged. Without vcall, the record is built from sipCall, and the !!
        // throws if fromCall returns null.
        val video = vcall?.apply {
            if (sipCall.participantUUID != vcall.participantUUID) {
                Log.wtf("assert", "participantUUID должны совпадать\n$currentStackTrace")
            }
            if (sipCall.conferenceId != vcall.internal_cid) {
                Log.wtf("assert", "internal_cid должны совпадать\n$currentStackTrace")
            }
        } ?: VideoCall.fromCall(sipCall, myName())!!

        if (video.participantUUID.isEmpty()) {
            Log.wtf("assert", "на данном этапе participantUUID должен быть указан\n$currentStackTrace")
        }


        // A fresh credentials id is stored on the copy before the request goes out, so
        // onConfCredentials or onError can match the reply.
        val requestId = generateUniqueInt()
        video.copy(credentialsRequestId = requestId).let { newItem ->
            replace(old = video, new = newItem)

            // Authorized users request conference credentials and anonymous users request web
            // credentials. The reply goes to onConfCredentials in both cases.
            if (authStorage.isAuthorized) {
                suVCS.getConfCredentials(
                        requestId = requestId,
                        participantUUID = newItem.participantUUID,
                        name = video.myName)
            } else {
                suVCS.getWebConfCredentials(
                        requestId = requestId,
                        participantUUID = newItem.participantUUID,
                        name = video.myName)
            }
        }
    }

    fun onNewSipCall(requestId: Int?, sipCall: Call) {
        if (!supportsVideo()) {
            return
        }

        // A null requestId, or one that matches no record, leaves the list unchanged.
        val vcall = requestId?.let { getByMakeCallId(it) }

        vcall?.let {
            replace(old = it, new = it.copy(sipCallId = sipCall.callId))
        }
    }

    /**
     * После звонка с этим callId необходимо завершить конференцию.
     */

    fun endCall(sipCallId: String) {
        if (!supportsVideo()) {
            return
        }

        // The record is removed before TrueConf is told. If credentials never arrived, real_cid is
        // "".
        getByCallId(sipCallId)?.let {
            items.remove(it)
            trueconf.endCall(it.real_cid)
        }
    }

    fun endCalls() {
        if (!supportsVideo()) {
            return
        }
        // Ends all TrueConf calls but leaves the records in items.
        trueconf.endCalls()
    }


    fun prepare() {
        if (!supportsVideo()) {
            return
        }
        trueconf.start()
    }

    /**
     * Runs even when video is unsupported. After it, replies to earlier requests match no record
     * and are ignored.
     */
    fun eraseAll() {
        suVCS.eraseAll()
        items.clear()
        anonymousName = ""
    }

    companion object {
        private val TAG = "VideoCallManager"
    }
}
