/*
 * Collects a free-text bug or complaint report, with an email and a name, and passes it to
 * uploadReport together with a log type taken from the launching intent. The companion show
 * functions build that intent. onCreate restores a draft from shared preferences, wires text
 * watchers that gate the Send menu item, and saves the draft at once; the draft is saved again on
 * every pause until a successful send sets hasSent and clears it. Send is enabled only when the
 * menu exists, the comment has at least five characters, the email is valid and no upload rate
 * limit is active; while a limit holds, updateTimer re-checks every ten seconds. The nested
 * serializable classes snapshot user, network/SIP settings and call or message data for complaint
 * reports.
 */
package ellevio.ui.dialogs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivitySendReportBinding
import com.pelmebex.talker.main.master.calls.SipCallModel
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import ellevio.BaseUriConfig
import ellevio.api.myAccount
import ellevio.api.myAccountAbonentId
import ellevio.api.myProductId
import ellevio.api.mySipAccount
import ellevio.config.BuildType
import ellevio.config.SharedPreferenceNames
import ellevio.log.BaseLogger
import ellevio.messenger.CallMessage
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.Message
import ellevio.messenger.Profile
import ellevio.messenger.VcardStorage
import ellevio.serialization.jsonWithNulls
import ellevio.serverApi
import ellevio.settings
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.enable
import ellevio.utils.configureBackNavigation
import ellevio.utils.copyToClipboard
import ellevio.utils.hideKeyboard
import ellevio.utils.launchOnMain
import ellevio.utils.showToast
import ellevio.utils.takeIfNotEmpty
import ellevio.config
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

class SendReportActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySendReportBinding
    /**
     * Once true, onPause stops re-saving the draft, so the draft removed by clearDraft is not
     * written back while the activity finishes.
     */
    private var hasSent = false
    private var menu: Menu? = null
    private var logType = BaseLogger.LogType.OTHER
    /**
     * Appended as the third block of the report body; it stays empty when the activity is opened
     * through show.
     */
    private var complainInfo = ""

    /**
     * Reschedules itself on the comment view every 10 seconds for as long as updateSendEnabled
     * reports a rate limit, and stops once the limit is gone; onCreateOptionsMenu starts it.
     */
    private val updateTimer = object : Runnable {
        override fun run() {
            if (!updateSendEnabled()) {
                binding.comment.postDelayed(this, 10_000)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivitySendReportBinding.inflate(layoutInflater)
        setContentView(binding.root)

        adjustActivityInsets(
            StatusStyle.dark,
            binding.scrollView, binding.toolbar, binding.contentFrame
        )
        binding.toolbar.configureBackNavigation(this)

        val prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

        // valueOf throws for any name that is not in LogType, and a missing extra becomes "" and
        // throws too, so both cases end in the catch block and fall back to OTHER.
        logType = try {
            BaseLogger.LogType.valueOf(intent?.getStringExtra(ARG_TYPE) ?: "")
        } catch (t: Throwable) {
            Log.e("Utils.suppress", t)
            BaseLogger.LogType.OTHER
        }
        complainInfo = intent?.getStringExtra(ARG_COMPLAIN_INFO) ?: ""

        // A comment passed by the launcher takes priority over the stored draft text; otherwise
        // the stored draft is used.
        val draftText = intent?.getStringExtra(ARG_COMMENT)?.takeIfNotEmpty()
            ?: prefs.getString(PREFERENCES_DRAFT_TEXT, "")
        // The saved email comes first; without one, the email from the user's own vcard is used,
        // and if that chain yields null the field stays empty.
        val draftEmail = prefs.getString(PREFERENCES_DRAFT_EMAIL, "")?.takeIfNotEmpty()
            ?: injekt.get<VcardStorage>().vcardOrNull(myAccount)?.mangoInfo?.general?.email
        val draftName = prefs.getString(PREFERENCES_DRAFT_NAME, null)
        binding.email.setText(draftEmail)
        binding.comment.setText(draftText)
        binding.name.setText(draftName)
        // Focus goes to the first field still missing input: the comment first, then the name.
        if (binding.comment.text.isNullOrEmpty()) {
            binding.comment.requestFocus()
        } else if (binding.name.text.isNullOrEmpty()) {
            binding.name.requestFocus()
        }

        if (Log.nextUploadDelayMinutes() == null)
            binding.comment.hint = null

        // Keeps only the part before "@", or the whole string if there is none; for example
        // "12345@host" becomes "12345".
        val abonentId = myAccount.substringBefore("@")
        val versionName = "1.0.10514"
        binding.abonentIdText.text = resources.getString(R.string.abonent_id, abonentId) + "\n" + versionName

        // A long press copies only the abonent id, not the version line below it.
        binding.abonentIdText.setOnLongClickListener {
            copyToClipboard(abonentId, abonentId)
            val msg = resources.getString(R.string.action_copied)
            showToast(msg)
            true
        }

        // Tester builds append a tag for the server config; a config that matches none of the
        // three known ones shows its raw NAME.
        if (BuildType.devFeatures.logs.logsForTesters) {
            val flavor = serverApi.run {
                when {
                    NAME == BaseUriConfig.PROD_CONFIG.NAME -> "\n[PROD]"
                    NAME == BaseUriConfig.PRES_CONFIG.NAME -> "\n[PRES]"
                    NAME == BaseUriConfig.DEV_CONFIG.NAME -> "\n[DEV]"
                    else -> "\n$NAME"
                }
            }
            binding.abonentIdText.text = binding.abonentIdText.text.toString() + flavor
        }

        // Only comment and email are watched, because the name has no effect on whether Send is
        // enabled.
        val textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                updateSendEnabled()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        }
        binding.comment.addTextChangedListener(textWatcher)
        binding.email.addTextChangedListener(textWatcher)

        // Trimming through setText fires the text watcher again, so enabling is re-checked on the
        // trimmed text.
        binding.comment.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus)
                binding.comment.setText(binding.comment.text.toString().trim())
        }

        // After focus loss, an invalid email switches the label to error text and error color;
        // regaining focus restores the normal label while the user edits.
        binding.email.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                binding.email.setText(binding.email.text.toString().trim())
                binding.emailLabel.setText(
                    if (binding.email.text.toString().isEmail())
                        R.string.bugreport_email
                    else
                        R.string.settings_notify_email_email_error
                )
                binding.emailLabel.setTextColor(ContextCompat.getColor(this,
                    if (binding.email.text.toString().isEmail())
                        R.color.label_color
                    else
                        R.color.colorTextError
                ))
            } else {
                binding.emailLabel.setText(R.string.bugreport_email)
                binding.emailLabel.setTextColor(ContextCompat.getColor(this, R.color.label_color))
            }
        }

        // Persists the initial state, including a comment passed in the intent. The extra is then
        // removed, so a later onCreate with this intent falls back to the saved draft.
        saveDraft()

        intent?.removeExtra(ARG_COMMENT)
    }

    override fun onPause() {
        if (!hasSent)
            saveDraft()
        super.onPause()
    }

    /**
     * Writes all three fields, empty ones included, so clearing a field in the UI also clears it
     * in the stored draft.
     */
    private fun saveDraft() {
        val text = binding.comment.text.toString()
        val email = binding.email.text.toString()
        val name = binding.name.text.toString()
        getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit {
            putString(PREFERENCES_DRAFT_TEXT, text)
            putString(PREFERENCES_DRAFT_EMAIL, email)
            putString(PREFERENCES_DRAFT_NAME, name)
        }
    }

    private fun clearDraft() {
        getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit {
            remove(PREFERENCES_DRAFT_TEXT)
            remove(PREFERENCES_DRAFT_EMAIL)
            remove(PREFERENCES_DRAFT_NAME)
        }
    }

    /**
     * Requires a non-empty string of at most 300 characters that fully matches
     * Patterns.EMAIL_ADDRESS.
     */
    private fun String.isEmail() =
        isNotEmpty() && length <= 300 && Patterns.EMAIL_ADDRESS.matcher(this).matches()

    // Returns true when no upload rate limit is active.
    private fun updateSendEnabled(): Boolean {
        // Null means no limit. The length check runs on the untrimmed comment, so "  ab " (5
        // characters) passes. Before onCreateOptionsMenu, menu is null and only the labels are
        // updated.
        val rateLimit = Log.nextUploadDelayMinutes()
        val enabled = binding.comment.text.toString().length >= 5 && rateLimit == null && binding.email.text.toString().isEmail()
        menu?.findItem(R.id.action_send)?.run {
            this.enable(enabled)
        }
        // The comment label and the rate label are mutually exclusive: exactly one of them is
        // visible.
        binding.commentLabel.visibility = if (rateLimit == null) View.VISIBLE else View.GONE
        binding.rateLabel.visibility = if (rateLimit == null) View.GONE else View.VISIBLE

        if (rateLimit != null)
            // rateLimit serves both as the plural quantity and as the format argument; for
            // example, 3 selects the plural form for 3 and inserts "3".
            binding.rateLabel.text = resources.getQuantityString(R.plurals.bugreport_rate_limit, rateLimit, rateLimit)

        return rateLimit == null
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_send, menu)
        this.menu = menu
        // This is the first check once the menu exists; if a limit is active, the periodic
        // re-check starts here.
        if (!updateSendEnabled())
            binding.comment.postDelayed(updateTimer, 10_000)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }

            R.id.action_send -> {
                binding.comment.hideKeyboard()
                // The body is the trimmed comment, the trimmed name and complainInfo, joined by
                // blank lines. Empty parts still add separators, so an empty name and empty
                // complainInfo leave trailing newlines. The email is sent as typed.
                uploadReport(
                    this,
                    logType,
                    arrayOf(binding.comment.text.toString().trim(), binding.name.text.toString().trim(), complainInfo).joinToString("\n\n"),
                    binding.email.text.toString()
                ) { success ->
                    if (success) {
                        logSent()
                        finish()
                    }
                }
                // The metric is reported on every tap, whatever the upload outcome.
                Metrica.reportEvent(Metrica.Events.ACTION_BUGREPORT)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun finish() {
        binding.comment.hideKeyboard()
        super.finish()
    }

    private fun uploadReport(
        activity: Activity,
        type: BaseLogger.LogType,
        comment: String,
        email: String,
        completion: (Boolean) -> Unit
    ) {
        // The progress and result dialogs run in the main-thread coroutine; completion follows the result's OK.
        launchOnMain {
            this.uploadReport(activity, type, comment, email, completion)
        }
    }

    /**
     * hasSent is set before clearing, so the onPause that follows finish does not save the draft
     * again.
     */
    private fun logSent() {
        hasSent = true
        clearDraft()
    }

    companion object {
        /**
         * eraseAll clears this whole preferences file, not only the three draft keys.
         */
        private val PREFERENCES_NAME = SharedPreferenceNames.Logs.value
        private const val PREFERENCES_DRAFT_TEXT = "draftText"
        private const val PREFERENCES_DRAFT_EMAIL = "draftEmail"
        private const val PREFERENCES_DRAFT_NAME = "draftName"
        private const val ARG_COMMENT = "arg1"
        private const val ARG_TYPE = "arg2"
        private const val ARG_COMPLAIN_INFO = "arg3"

        /**
         * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context such as an
         * application context.
         */
        fun show(context: Context, comment: String, type: BaseLogger.LogType) {
            context.startActivity(Intent(context, SendReportActivity::class.java).apply {
                putExtra(ARG_COMMENT, comment)
                putExtra(ARG_TYPE, type.name)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            })
        }

        /**
         * The complaint text starts with sid and localId for quick lookup, followed by the full
         * JSON, which also keeps null fields. The log type is fixed to the name MESSAGE_COMPLAIN.
         */
        fun showMessageComplain(context: Context, comment: String, messageInfo: MessageComplainInfo) {
            context.startActivity(Intent(context, SendReportActivity::class.java).apply {
                putExtra(ARG_COMMENT, comment)
                putExtra(ARG_COMPLAIN_INFO, "sid: ${messageInfo.message.sid}, localId: ${messageInfo.message.localId}\n\nmsgInfo: ${jsonWithNulls.encodeToString(messageInfo)}")
                putExtra(ARG_TYPE, "MESSAGE_COMPLAIN")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            })
        }

        /**
         * Same layout as the message complaint, keyed by context-id; the log type is fixed to
         * CALL_COMPLAIN.
         */
        fun showCallComplain(context: Context, comment: String, callInfo: CallComplainInfo) {
            context.startActivity(Intent(context, SendReportActivity::class.java).apply {
                putExtra(ARG_COMMENT, comment)
                putExtra(ARG_COMPLAIN_INFO, "context-id: ${callInfo.call.contextId}\n\ncallInfo: ${jsonWithNulls.encodeToString(callInfo)}")
                putExtra(ARG_TYPE, "CALL_COMPLAIN")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            })
        }

        fun eraseAll(context: Context) {
            context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit {
                clear()
            }
        }

        /**
         * Builds complaint data when no call model exists: the ids are "-1", the optional fields
         * are null, and only the timestamp comes from ts.
         */
        fun getEmptyComplainInfo(errorText: String?, ts: Long) =
            CallComplainInfo(errorText, UserInfo.get(), SettingsInfo.get(), CallInfo(
                CallMessage.CallType.CALL.toString(), null, false,
                Clock.logTimeStamp(ts),
                "-1", "-1", "-1", "-1", null, "-1", null, null))

        /**
         * isIncoming is the negation of outgoing, and answeredBy is formatted "account/device".
         */
        fun prepareComplainInfo(call: SipCallModel): CallComplainInfo =
            CallComplainInfo(null, UserInfo.get(), SettingsInfo.get(), call.run {
                CallInfo(
                    callType.toString(), state.value, !outgoing, Clock.logTimeStamp(startAt),
                    switchId.toString(), contextId.toString(), callIdLeft.toString(), callIdRight.toString(), sessionId,
                    audioConferenceId.toString(),
                    "${message.data.answeredByAccount}/${message.data.answeredByDevice}",
                    null
                )
            })

        /**
         * Records both the message's own stime and the current UTC time, formatted the same way.
         */
        fun getComplainInfo(m: Message, text: String): MessageComplainInfo =
            MessageComplainInfo(UserInfo.get(), SettingsInfo.get(), MessageInfo(
                m.sid?.toString(), m.localId, m.chatId, text, m.flags.outgoing,
                Clock.logTimeStamp(m.stime),
                Clock.logTimeStamp(Clock.utc())
            ))
    }

    @Serializable
    class UserInfo(val productId: String, val abonentId: String, val deviceId: String, val sipId: String, val osType: String, val osVersion: String, val appVersion: String, val device: String) {
        companion object {
            /**
             * Snapshots the current account globals, the profile device id and Build values each
             * time it is called.
             */
            fun get() = UserInfo(
                myProductId, myAccountAbonentId.toString(), injekt.get<Profile>().deviceId, mySipAccount,
                "android", Build.VERSION.RELEASE, "1.0.10514", "${Build.MANUFACTURER} ${Build.MODEL}"
            )
        }
    }

    @Serializable
    class SettingsInfo(val netConnection: String, val netConnected: Boolean, val netVpnd: Boolean, val sipProtocol: String,
                       val sipServerPort: String, val sipLocalPort: String, val sipAutoConfig: Boolean, val sipSrtp: Boolean, val sipAEC: Boolean) {
        companion object {
            /**
             * The VPN flag can be true only while connected. The server port is 60000 with the
             * alternate port and 5060 otherwise. The local port is a single number when static,
             * otherwise a range such as "10000..20000".
             */
            fun get() = injekt.get<ConnectivityMonitor>().run {
                val sipSettings = settings.appSettings.sip
                val defaultConfig = sipSettings.getDefaultConfig(config.serverToggles.sipShowTCP)
                SettingsInfo(
                    getConnectionName(), isConnected(), isConnected() && activeNetworkHasTransport(ConnectivityMonitor.ConnectionTransport.VPN), if (defaultConfig.useTCP) "TCP" else "UDP",
                    (if (defaultConfig.useAltPort) 60000 else 5060).toString(),
                    if (defaultConfig.localPort.isStatic) defaultConfig.localPort.portStart.toString() else "${defaultConfig.localPort.portStart}..${defaultConfig.localPort.portEnd}",
                    sipSettings.useAutoConfig, sipSettings.useSRTP, sipSettings.enableAec
                )
            }
        }
    }

    /**
     * Data class, so copies with changed fields can be made while the rest of the snapshot is
     * kept.
     */
    @Serializable
    data class CallInfo(val callType: String, val callStatus: String?, val isIncoming: Boolean, val startTime: String,
                        val switchId: String, val contextId: String, val callIdLeft: String,
                        val callIdRight: String, val sessionId: String?, val conferenceId: String,
                        val answeredBy: String?, val codec: String?)

    @Serializable
    class MessageInfo(val sid: String?, val localId: String?, val chatId: String, val text: String,
                      val outgoing: Boolean, val stime: String, val ts: String)

    @Serializable
    class MessageComplainInfo(val user: UserInfo, val settings: SettingsInfo, val message: MessageInfo)

    /**
     * Bundles the error text with the user, settings and call snapshots; getEmptyComplainInfo is
     * the only builder here that fills errorText.
     */
    @Serializable
    data class CallComplainInfo(val errorText: String?, val user: UserInfo, val settings: SettingsInfo, val call: CallInfo)
}
