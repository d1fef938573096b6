/*
 * Asks the user to rate call quality on every fifth distinct finished call and sends the answer to
 * analytics. showIfNeeded keeps a rolling counter in app settings and calls show, which builds
 * complaint data for the call and starts CallFeedback with it as intent extras. CallFeedback reads
 * those extras, hosts LikeFragment and closes itself after five seconds unless the user disliked
 * the call. A dislike switches the activity into complaint mode, opens the complaint menu and
 * reports tech metrics from CallsTechInfo. A like reports a positive event, closes the activity
 * and shows a thank-you toast.
 */
package com.pelmebex.talker.main.details.call

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.UnderlineSpan
import android.view.View
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityCallFeedbackBinding
import com.pelmebex.talker.databinding.FragmentCallLikeBinding
import com.pelmebex.talker.main.master.calls.SipCallModel
import com.pelmebex.talker.main.master.calls.toViewModel
import kotlinx.serialization.encodeToString
import ellevio.settings
import ellevio.api.mySipAccount
import ellevio.audio2.devices.AudioDevices
import ellevio.config.BuildType
import ellevio.messenger.AggregatedBook
import ellevio.messenger.AppSettings
import ellevio.messenger.Call
import ellevio.messenger.CallListType
import ellevio.messenger.CallMessage
import ellevio.messenger.CallsRepository
import ellevio.messenger.CallsTechInfo
import ellevio.messenger.Profile
import ellevio.messenger.Statistics
import ellevio.messenger.UserDeviceStorage
import ellevio.messenger.copy
import ellevio.messenger.mutableCopy
import ellevio.messenger.toStats
import ellevio.serialization.jsonWithNulls
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.ui.BaseFragment
import ellevio.ui.dialogs.ComplainMenu
import ellevio.ui.dialogs.SendReportActivity
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustSystemInsets
import ellevio.utils.addOnBackPressed
import ellevio.utils.getBatteryCapacity
import ellevio.utils.nameTag
import ellevio.utils.getNetworkOperator
import ellevio.utils.getTelephonySignalStrength
import ellevio.utils.uiHandler
import ellevio.utils.getWifiSignalStrength
import ellevio.utils.isPhoneNumberInternalOrSip
import ellevio.utils.isRoomNumber
import ellevio.utils.launchOnMain
import ellevio.utils.openUrlWithBrowser
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.showToast
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

// Rus: Показ попапа оценки качества связи (QoS) после завершения звонка
// Eng: Displays QoS feedback popup after call completion
//
class CallFeedback : AppCompatActivity() {

    private lateinit var binding: ActivityCallFeedbackBinding
    /**
     * When true, the user has chosen dislike, so the five-second timer does not close the
     * activity, back is ignored and onPause finishes it.
     */
    private var isComplain = false
    /**
     * Decoded from the ARG_COMPLAIN JSON extra. It stays null if that extra is empty or fails to
     * decode, and then no complaint menu is shown.
     */
    private var complain: SendReportActivity.CallComplainInfo? = null

    private val callsTechInfo: CallsTechInfo = Injekt.get()

    private var feedbackInfo = ""
    private var contextId = ""    // Rus: если контекст указан, то можно отправлять отчет
    private var startTime = 0L    // Rus: время начала звонка в UTC mc
    private var number = ""       // Rus: телефонный номер звонка

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCallFeedbackBinding.inflate(layoutInflater)
        setContentView(binding.root)
        enableEdgeToEdge(StatusStyle.light, NavigationStyle.transparent)

        addOnBackPressed { backPressed() }
        binding.btnClose.adjustSystemInsets(false, false, false, true, false, false)
        binding.btnDisable.adjustSystemInsets(false, false, false, false, true, false)

        feedbackInfo = intent?.getStringExtra(ARG_INFO) ?: ""
        contextId = intent?.getStringExtra(ARG_CONTEXTID) ?: ""
        // startTime defaults to 0 when the extra is absent; it is used as the lookup time in
        // CallsTechInfo.get.
        startTime = intent?.getLongExtra(ARG_TIME, 0L) ?: 0L
        number = intent?.getStringExtra(ARG_NUMBER) ?: ""
        // Bad JSON is logged and mapped to null, so a malformed extra never stops the screen from
        // opening.
        complain = intent?.getStringExtra(ARG_COMPLAIN).let { json ->
            if (json.isNullOrEmpty()) null else try { jsonWithNulls.decodeFromString<SendReportActivity.CallComplainInfo?>(json) } catch (e: Exception) { Log.w(SendReportActivity.CallComplainInfo::class.java.name, e); BuildType.devFeatures.logs.showValidationExceptions; null }
        }

        binding.btnClose.setOnClickOnceListener {
            Metrica.reportEvent(Metrica.Events.CALL_FEEDBACK_CANCEL)
            finish()
        }
        // Auto-close runs once, 5000 ms after creation. It is skipped if complaint mode has
        // started or the activity is already finishing, so a dislike within five seconds keeps the
        // screen open.
        binding.btnClose.postDelayed({
            if (!isComplain && !isFinishing) {
                Metrica.reportEvent(Metrica.Events.CALL_FEEDBACK_TIMEOUT)
                finish()
            }
        }, 5000)

        // Turns off feedback for all later calls by writing a copy of the calls settings back.
        // showIfNeeded checks that flag before it counts calls.
        binding.btnDisable.setOnClickOnceListener {
            val calls = settings.appSettings.calls
            val callsSettings = calls.mutableCopy()
            callsSettings.feedback = false
            settings.appSettings = settings.appSettings.copy(calls = callsSettings.copy())
            finish()
        }

        switchToLike()
        Metrica.reportEvent(Metrica.Events.CALL_FEEDBACK_REQUEST)
    }

    override fun onPause() {
        super.onPause()
        // In complaint mode any pause finishes the activity, because the timer no longer does
        // that.
        if (isComplain) finish()
    }

    private fun backPressed() {
        // Back is swallowed in complaint mode, so only a pause or finish() can close the screen
        // then.
        if (!isComplain) finish()
    }

    private fun switchToLike() {
        isComplain = false
        val tag = "LikeFragment"
        // The fragment manager reuses an existing LikeFragment by tag, so showing the screen again
        // does not create a second instance.
        val fragment = supportFragmentManager.findFragmentByTag(tag) as? LikeFragment ?: LikeFragment()
        supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.top_slow_slide_in, R.anim.bottom_slow_slide_out)
            .replace(R.id.content, fragment, tag).commitAllowingStateLoss()
    }

    /**
     * This is the dislike path. It does nothing at all when contextId is empty, and then the
     * auto-close timer still applies.
     */
    private fun switchToFeedback() {
        if (contextId.isEmpty())
            return
        isComplain = true

        complain?.let { ComplainMenu.showCallComplain(this, it) }

        val context: Context = this
        // Carrier, signal and battery are read right away on the calling thread. The tech-info
        // values arrive later through the callback.
        val carrier = context.getNetworkOperator()
        val signal = "wifi: " + context.getWifiSignalStrength() + ", mobile: " + context.getTelephonySignalStrength()
        val battery = context.getBatteryCapacity()
        // The callback may get null tech info. Every derived value is then null and the event
        // still goes out with only the device fields and contextId filled.
        callsTechInfo.get(contextId, startTime) { tech ->
            val devices = tech?.connection?.joinToString(", ") { it.second }
            // Picks the last speaker entry whose device is a wired or Bluetooth headset. Its
            // absence sets headset to "no" and headsetType to "none".
            val muted = tech?.speaker?.lastOrNull { it.second == AudioDevices.AudioDeviceType.WIRED_HEADSET.toString() || it.second == AudioDevices.AudioDeviceType.BLUETOOTH.toString() }
            val codec = tech?.codec
            val jitter = tech?.jitter?.toStats()
            val loss = tech?.loss?.toStats()
            val hp = muted?.second
            val args = mapOf(
                "contextId" to contextId,
                "jitterMin" to jitter?.min,
                "jitterMax" to jitter?.max,
                "jitterAvg" to jitter?.avg,
                "jitter90p" to jitter?.percent90,
                "lossMin" to loss?.min,
                "lossMax" to loss?.max,
                "lossAvg" to loss?.avg,
                "loss90p" to loss?.percent90,
                "codec" to codec,
                "connection" to devices,
                "carrier" to carrier,
                "signal" to signal,
                "headset" to if (muted == null) "no" else "yes",
                "headsetType" to if (hp == AudioDevices.AudioDeviceType.BLUETOOTH.toString()) "bluetooth" else if (hp == AudioDevices.AudioDeviceType.WIRED_HEADSET.toString()) "wired" else "none",
                "battery" to battery
            )
            Metrica.reportEvent(Metrica.Events.CALL_FEEDBACK_DISLIKE, args)
            // A contextId that is not numeric is sent as 0L.
            Injekt.get<Statistics>().reportCallQualityEvent(false, args, contextId.toLongOrNull() ?: 0L)
        }
    }

    /*** LikeFragment ***/

    class LikeFragment : BaseFragment() {

        override val contentLayoutId = R.layout.fragment_call_like

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val binding = FragmentCallLikeBinding.bind(view)

            // Dislike calls back into the host activity. If the fragment is not attached to a
            // CallFeedback, nothing happens.
            binding.dislike.setOnClickOnceListener { (activity as? CallFeedback)?.switchToFeedback() }
            binding.like.setOnClickOnceListener {
                Metrica.reportEvent(Metrica.Events.CALL_FEEDBACK_LIKE)
                // The like event is reported before finish(), while the activity reference can
                // still give the contextId.
                Injekt.get<Statistics>().reportCallQualityEvent(true, null, (activity as? CallFeedback)?.contextId?.toLongOrNull() ?: 0L)
                (activity as? CallFeedback)?.finish()
                // The toast goes through the application context and the shared uiHandler, because
                // the activity is already finishing after 500 ms.
                uiHandler.postDelayed({
                    App.instance.showToast(App.instance.getString(R.string.call_feedback_title_thx))
                }, 500)
            }

            val number = (activity as? CallFeedback)?.number ?: ""
            // The promo banner is shown only when the call number passes
            // isPhoneNumberInternalOrSip. An empty number comes from a missing activity or extra.
            binding.videocallsPromoBanner.isVisible = number.isPhoneNumberInternalOrSip()
            binding.videocallsPromoBanner.setOnClickOnceListener {
                Metrica.reportEvent(Metrica.Events.CALL_FEEDBACK_BANNER_CLICK)
                view.context.openUrlWithBrowser("https://www.telephony-vendor.example/products/virtualnaya_ats/videoconferencii/?utm_source=mt")
            }

            // Rebuilds the existing promo text with one underline span over all of it. pos is 0
            // because the builder starts empty, so a text "More" gets the span from 0 to 4.
            binding.promoMore.text = SpannedString(SpannableStringBuilder().apply {
                val underline = UnderlineSpan()
                val pos = length
                append(binding.promoMore.text)
                setSpan(underline, pos, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            })
        }
    }

    companion object {
        private val TAG = this::class.nameTag

        /**
         * Held only in memory, so repeat calls for the same callId are ignored for the life of the
         * process. The counter in settings is persistent.
         */
        private var lastCallId = ""
        private const val ARG_INFO       = "arg1"
        private const val ARG_CONTEXTID  = "arg2"
        private const val ARG_TIME       = "arg3"
        private const val ARG_NUMBER     = "arg4"
        private const val ARG_COMPLAIN   = "arg5"

        /**
         * The counter runs from 0 to 4 in a cycle. Starting from a stored 0, the first four new
         * calls store 1 to 4. The fifth computes (4+1)%5 = 0, which stores 0 and opens the screen.
         * Nothing is counted while feedback is off.
         */
        fun showIfNeeded(context: Context, call: Call) {
            val calls = settings.appSettings.calls
            if (lastCallId != call.callId) {
                lastCallId = call.callId

                if (calls.feedback) {
                    val counter = (calls.feedbackCounter + 1) % 5
                    val callsSettings = calls.mutableCopy()
                    callsSettings.feedbackCounter = counter
                    settings.appSettings = settings.appSettings.copy(calls = callsSettings.copy())
                    Log.w(TAG, "Отзыв на звонок ${call.callId}, feedbackCounter = $counter")
                    if (counter == 0) show(context, call)
                }
            }
        }

        /**
         * Runs in a main-thread coroutine because building the complaint data needs the calls
         * repository and view-model conversion.
         */
        private fun show(context: Context, call: Call) {
            launchOnMain {
                val repository = Injekt.get<CallsRepository.MediatorRepository>()
                val aggregatedBook = Injekt.get<AggregatedBook>()
                val profile = Injekt.get<Profile>()
                val storage = Injekt.get<UserDeviceStorage>()
                // The repository is searched by contextId. If the recent call is missing or its
                // model is not a SipCallModel, the complaint data comes from the Call object
                // instead.
                val info = repository.getPersistent(CallListType.ANY).getRecentCall(call.contextId)
                val callObj = info?.toViewModel(context, aggregatedBook, storage, profile.deviceId)
                val sipModel = callObj as? SipCallModel

                val number = call.remoteContact.number
                val abonent = "${call.remoteContact.abonentId} <${call.remoteContact.number}>"
                val timeStamp = call.startTime()
                val duration = call.duration()

                val complain = if (sipModel != null) SendReportActivity.prepareComplainInfo(sipModel) else {
                    // Room numbers come first, then a non-empty conferenceId; anything else is a
                    // plain call.
                    val callType = if (call.remoteContact.number.isRoomNumber()) CallMessage.CallType.ROOM else if (call.conferenceId?.isNotEmpty() == true) CallMessage.CallType.CONFERENCE else CallMessage.CallType.CALL
                    val ci = SendReportActivity.CallInfo(
                        callType.toString(),
                        CallMessage.MangoCallState.DISCONNECTED.value,
                        !call.isOutgoing(),
                        Clock.logTimeStamp(timeStamp),
                        call.switchId,
                        call.contextId,
                        call.xcommCallId,
                        "-1",
                        call.sessionId,
                        call.conferenceId ?: "-1",
                        null,
                        call.codecName
                    )
                    SendReportActivity.getEmptyComplainInfo(null, timeStamp).copy(call = ci)
                }
                val junk = mySipAccount
                // Builds the complaint text prefix from the SIP account, the remote abonent, the
                // local start time and the duration in seconds (duration / 1000). It is passed as
                // ARG_INFO.
                val pre = "Жалоба на плохое качество связи.\nКлиент: ${junk}\nАбонент: $abonent\nВремя и длительность: ${Clock.logTimeStamp(Clock.utcToLocal(timeStamp))}, ${Clock.formatDuration(duration / 1000)}\nКомментарий: "

                val intent = Intent(context, CallFeedback::class.java)
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // non-Activity context such as the application.
                if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra(ARG_INFO, pre)
                intent.putExtra(ARG_CONTEXTID, call.contextId)
                intent.putExtra(ARG_TIME, timeStamp)
                intent.putExtra(ARG_NUMBER, number)
                // The complaint info is sent as JSON because onCreate decodes ARG_COMPLAIN with
                // the same jsonWithNulls serializer.
                intent.putExtra(ARG_COMPLAIN, jsonWithNulls.encodeToString<SendReportActivity.CallComplainInfo>(complain))
                context.startActivity(intent)
            }
        }
    }
}
