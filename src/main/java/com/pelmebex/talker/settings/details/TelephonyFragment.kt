/*
 * Shows and edits the account's telephony settings: the outgoing number, an ordered list of call
 * receivers and the incoming route mode. inflateSettings loads a mutable copy of the profile's
 * settings into telephonySettings and builds the whole screen from it. Each edit changes that copy
 * and then calls save(), which compares JSON encodings with the profile's current settings and
 * sends only when they differ. Profile and endpoint listeners are registered only between onResume
 * and onPause, and a differing profile change rebuilds the screen. Receiver and outgoing-line
 * edits happen in separate activities whose results return through onActivityResult2, keyed by
 * request code.
 */
package com.pelmebex.talker.settings.details

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R
import com.pelmebex.talker.settings.details.editors.CallsReceiverSettingsActivity
import com.pelmebex.talker.settings.details.editors.OutgoingLineActivity

import kotlinx.serialization.encodeToString

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

import ellevio.api.myAccount
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.EndpointCallbacks
import ellevio.messenger.OutgoingLines
import ellevio.messenger.Profile
import ellevio.messenger.UserProfile
import ellevio.messenger.VcardStorage
import ellevio.serialization.scheduleJson
import ellevio.singletons.Log
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.ui.dialogs.logged
import ellevio.ui.dsl.SeparatorOption
import ellevio.ui.dsl.ValueOption
import ellevio.ui.dsl.dsl
import ellevio.ui.dsl.recyclerView
import ellevio.ui.dsl.separator
import ellevio.ui.dsl.thinHint
import ellevio.ui.dsl.value
import ellevio.ui.helpers.backgroundColor
import ellevio.ui.helpers.dip
import ellevio.ui.helpers.lparams
import ellevio.ui.helpers.matchParent
import ellevio.ui.helpers.opaque
import ellevio.ui.helpers.wrapContent
import ellevio.utils.FullWidthDividerItemDecoration
import ellevio.utils.OnBackPressedListener
import ellevio.utils.TAG
import ellevio.utils.asFormattedPhone
import ellevio.utils.createThemedYesNo
import ellevio.utils.receiverNumberToDisplayNumber
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.showToastInDebug
import ellevio.utils.showWhenResumed
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.toBoldText

class TelephonyFragment : SettingsPage(), OnBackPressedListener {
    @StringRes
    override val titleResId: Int =
        R.string.navigation_telephony
    private val profile: Profile =
        Injekt.get()
    private val profileApi: UserProfile =
        Injekt.get()
    private val vcards: VcardStorage =
        Injekt.get()
    private val callbacks: EndpointCallbacks =
        Injekt.get()
    private val activeCalls: ActiveCallStorage =
        Injekt.get()

    /**
     * Mirrors profile.permissions.telephonyModify as of the last check. It decides whether drag
     * handles show and the route option is clickable, and checkUserPermissionsChanged compares
     * against it to decide whether to rebuild.
     */
    private var modificationEnabled = false
    /**
     * Id returned by the latest saveOutgoingLine call in save(). Failure callbacks carrying any
     * other id are ignored. It stays 0 until a save changes the outgoing number.
     */
    private var requestId: Int = 0

    /**
     * Initial value: PRIMARY_ONLY, no receivers and a blank number. inflateSettings replaces it
     * through load() before anything is shown.
     */
    private var telephonySettings =
        MutableTelephonySettings(
            TelephonySettings.IncomingRouteTo.PRIMARY_ONLY,
            mutableListOf(),
            ""
        )

    private val profileListener = object : Profile.Listener {
        override fun onTelephonySettingsChanged() {
            val settings =
                profile.telephonySettings?.mutableCopy() ?: return
            // Compares serialized JSON rather than objects. A notification whose content equals
            // the local copy therefore does not rebuild the screen.
            if (scheduleJson.encodeToString(telephonySettings) != scheduleJson.encodeToString(settings)) {
                telephonySettings = settings
                // update() reruns inflateSettings, which reloads from the profile again rather
                // than keeping the settings captured here.
                update()
            }
        }

        override fun onUserPermissionsChanged() {
            checkUserPermissionsChanged()
        }
    }

    private val callbacksListener = object : EndpointCallbacks.Listener {
        override fun onSaveOutgoingLineFailed(requestId: Int, account: String, error: String) {
            // Only the outgoing-line save started by this fragment's latest save() may raise the
            // dialog.
            if (requestId != this@TelephonyFragment.requestId) return
            val dialog = ErrorDialog().apply {
                arguments = Bundle().apply {
                    putString("error", error)
                }
            }
            // Shown on parentFragmentManager. PickRoute instead uses childFragmentManager, because
            // it finds this fragment through parentFragment.
            showWhenResumed(
                dialog,
                lifecycle,
                parentFragmentManager,
                dialog.javaClass.name
            )
        }
    }

    private val callReceiversAdapter =
        CallReceiversAdapter()
    /**
     * Allows only vertical drags, and the swipe directions are 0, so rows cannot be swiped away.
     * Long-press drag is off, so drags start only from the dragger touch listener in
     * CallReceiverView.
     */
    private val callReceiversTouchHelperCallback =
        object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {

            override fun onMove(
                recyclerView: RecyclerView,
                source: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder,
            ): Boolean {
                // Runs on each row the dragged item passes, so a long drag becomes a chain of
                // single-step moves applied straight to the list.
                val from = source.bindingAdapterPosition
                val to = target.bindingAdapterPosition
                callReceiversAdapter.move(from, to)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Not needed
            }

            override fun isLongPressDragEnabled(): Boolean {
                return false
            }

            // Runs when a drag starts (non-null holder) and when it ends (null holder). At the
            // end, in PRIMARY_ONLY mode, every row is rebound because the bold first enabled
            // receiver may have changed. At drag start, save sends nothing unless the local copy
            // already differs from the profile.
            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                if (viewHolder == null && telephonySettings.incomingRouteTo == TelephonySettings.IncomingRouteTo.PRIMARY_ONLY) {
                    callReceiversAdapter.
                    notifyItemRangeChanged(0, telephonySettings.callsReceivers.size)
                }
                save()
            }
        }
    private val callReceiversTouchHelper =
        ItemTouchHelper(callReceiversTouchHelperCallback)
    private var outgoingLineOption: ValueOption? = null

    /**
     * Rebuilds the screen from scratch. It reloads settings and permission, drops the old outgoing
     * option reference and clears the container. While any call is active, it shows an alert and
     * closes the page without building anything.
     */
    override fun inflateSettings(parent: ViewGroup) {
        telephonySettings = load()
        modificationEnabled = profile.permissions.telephonyModify
        outgoingLineOption = null
        parent.removeAllViews()

        if (activeCalls.count != 0) {
            ServiceAlertDialog.show(
                parent.context,
                R.string.telephony_settings_unavailable_in_call
            )
            finish()
            return
        }

        parent.dsl {

            separator {
                titleResource = R.string.telephony_outgoing_number
                type = SeparatorOption.Type.Middle
                thickness = dip(8)
            }
            // Kept in a field so updateOutgoingLine can set its texts. It is called right after
            // this block because the title starts blank.
            outgoingLineOption = value {
                title = ""
                summaryResource = R.string.telephony_outgoing_number
                dividerVisible = false

                onClicked {
                    val lines =
                        profileApi.outgoingLines.items.takeIfNotEmpty()
                    // Counts as premium when the own account's vcard is an admin. A missing vcard
                    // gives false.
                    val isPremium =
                        vcards.vcardOrNull(myAccount)
                            ?.let { email ->
                                email.isAdmin
                            } ?: false

                    // The picker opens only with permission and a non-null lines result. Otherwise
                    // the tap is only logged.
                    if ((isPremium || profile.permissions.outgoingLineModify) && lines != null) {
                        startActivityForResult2(
                            OutgoingLineActivity.pickIntent(
                                this@TelephonyFragment,
                                telephonySettings.outgoingNumber
                            ),
                            EDIT_OUTGOING_LINE_REQUEST
                        )
                    } else {
                        Log.d(TAG, "#outgoingNumber change is not allowed")
                    }
                }
            }

            updateOutgoingLine()

            separator {
                type = SeparatorOption.Type.Last
                thickness = dip(8)
            }
            thinHint {
                titleResource = R.string.telephony_outgoing_hint
                dividerVisible = false
                backgroundColor = 0xeeeeee.opaque
            }
            separator {
                titleResource = R.string.telephony_incoming_receivers
                type = SeparatorOption.Type.First
                thickness = dip(8)
            }
            // Adapter and touch helper are fields reused across rebuilds. Attaching the helper to
            // the new RecyclerView detaches it from the previous one. Nested scrolling is off and
            // the height wraps content, so the list scrolls with the enclosing page.
            recyclerView {
                adapter = callReceiversAdapter
                addItemDecoration(
                    FullWidthDividerItemDecoration(context)
                )
                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(context)
                callReceiversTouchHelper.attachToRecyclerView(this)
                isNestedScrollingEnabled = false
            }.lparams(matchParent, wrapContent)
            separator {
                titleResource = R.string.telephony_incoming_route
                type = SeparatorOption.Type.Middle
                thickness = dip(8)
            }
            // Stored in the incomingRouteTo field so onIncomingRouteChanged can later update its
            // title. Without modify permission it is not clickable.
            incomingRouteTo = value {
                title = getOptionTitle(telephonySettings.incomingRouteTo)
                summary = ""
                dividerVisible = false
                if (!modificationEnabled) {
                    isClickable = false
                } else {
                    onClicked {
                        val dialog = PickRoute()
                        showWhenResumed(
                            dialog,
                            lifecycle,
                            childFragmentManager,
                            dialog.javaClass.name
                        )
                    }
                }
            }
            separator {
                type = SeparatorOption.Type.Last
                thickness = dip(8)
            }
        }

        // After a rebuild, returns to the top when the root is a ScrollView.
        rootView.let { it as? ScrollView }?.smoothScrollTo(0, 0)
    }

    private var incomingRouteTo: ValueOption? = null

    /**
     * Reads telephonySettings.callsReceivers directly on every call. Replacing telephonySettings
     * changes what it shows, but rows refresh only after a notify call or a rebuild.
     */
    inner class CallReceiversAdapter :
        RecyclerView.Adapter<CallReceiverView>() {

        override fun getItemCount(): Int = telephonySettings.callsReceivers.size

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): CallReceiverView {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.view_telephony_call_receiver_item, parent, false)
            return CallReceiverView(view)
        }

        override fun onBindViewHolder(holder: CallReceiverView, position: Int) {
            holder.bind(telephonySettings.callsReceivers[position])
        }

        /**
         * Removes the item and then inserts it at the target index, matching notifyItemMoved.
         * Example: [A,B,C] with move(0,2) becomes [B,C] after the removal and [B,C,A] after the
         * insert.
         */
        fun move(from: Int, to: Int) {
            if (from == to) return
            val value = telephonySettings.callsReceivers.removeAt(from)
            telephonySettings.callsReceivers.add(to, value)
            notifyItemMoved(from, to)
        }
    }

    inner class CallReceiverView(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        val number: TextView = itemView.findViewById(R.id.number)
        val status: TextView = itemView.findViewById(R.id.status)
        val dragger: View = itemView.findViewById(R.id.dragger)

        /**
         * Receiver last bound to this row, read by the click listener. It is null before the first
         * bind.
         */
        var item: MutableTelephonySettings.CallsReceiver? = null

        init {
            // A touch down on the handle starts the drag when modification is allowed. Returning
            // false leaves the event unconsumed.
            dragger.setOnTouchListener { _, event ->
                if (modificationEnabled && event.actionMasked == MotionEvent.ACTION_DOWN) {
                    callReceiversTouchHelper.startDrag(this)
                }
                false
            }
            itemView.setOnClickOnceListener {
                item?.let {
                    onCallReceiverTap(it)
                }
            }
        }

        fun bind(callsReceiver: MutableTelephonySettings.CallsReceiver) {
            item = callsReceiver

            val no =
                callsReceiver.account.receiverNumberToDisplayNumber()
            // Bold only in PRIMARY_ONLY mode and only for the first enabled receiver, compared
            // with ==. Example: [A off, B on, C on] makes B bold.
            val isBold = telephonySettings.incomingRouteTo == TelephonySettings.IncomingRouteTo.PRIMARY_ONLY &&
                    (telephonySettings.callsReceivers.firstOrNull { receiver -> receiver.enabled } == callsReceiver)

            number.text = if (isBold) no.toBoldText() else no

            // Enabled receivers show their formatted timeout. Disabled ones show the "off" text,
            // with the number drawn disabled.
            if (callsReceiver.enabled) {
                number.isEnabled = true
                status.text = MutableTelephonySettings.CallsReceiver.formatTimeout(callsReceiver.timeout)
            } else {
                number.isEnabled = false
                status.text = status.resources.getString(R.string.telephony_delay_off)
            }
            dragger.visibility =
                if (modificationEnabled) View.VISIBLE else View.GONE
        }
    }

    /**
     * Listeners live only while resumed. checkUserPermissionsChanged catches a permission change
     * that happened while paused and rebuilds if it flipped.
     */
    override fun onResume() {
        super.onResume()
        callbacks.addListener(callbacksListener)
        profile.addListener(profileListener)
        checkUserPermissionsChanged()
    }

    override fun onPause() {
        callbacks.removeListener(callbacksListener)
        profile.removeListener(profileListener)
        super.onPause()
    }

    /**
     * Back always saves pending edits, closes the page and reports the press as handled.
     */
    override fun onBackPressed(toolbarAction: Boolean): Boolean {
        save()
        finish()
        return true
    }

    /**
     * A blank number shows the "no number" texts. A number missing from the profile's outgoing
     * lines gets a line built from the number and its formatted form, so the option still shows a
     * title. A null comment becomes an empty summary.
     */
    private fun updateOutgoingLine() {
        if (telephonySettings.outgoingNumber.isBlank()) {
            outgoingLineOption?.title = resources.getString(R.string.telephony_outgoing_no_number)
            outgoingLineOption?.summary = resources.getString(R.string.telephony_outgoing_empty)
        } else {
            val outgoingLine = profileApi.outgoingLines.find(telephonySettings.outgoingNumber)
                ?: OutgoingLines.OutgoingLine(
                    telephonySettings.outgoingNumber,
                    telephonySettings.outgoingNumber.asFormattedPhone,
                    null,
                    "",
                )
            outgoingLineOption?.title = outgoingLine.name
            outgoingLineOption?.summary = outgoingLine.comment ?: ""
        }
    }

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            EDIT_CALL_RECEIVER_REQUEST -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The edited receiver arrives as the "arg2" parcelable. API 33 and above use
                    // the typed getParcelable. With no extras or no parcelable, the result is
                    // dropped.
                    val new =
                        data.extras?.let { bundle ->
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                                bundle.getParcelable("arg2")
                            } else {
                                bundle.getParcelable(
                                    "arg2",
                                    MutableTelephonySettings.CallsReceiver::class.java
                                )
                            }
                        } ?: return

                    // Matched by id. If no receiver has that id any more, the result is dropped.
                    val from =
                        telephonySettings.callsReceivers.indexOfFirst { item -> item.id == new.id }
                    if (from != -1) {
                        telephonySettings.callsReceivers[from] = new
                        callReceiversAdapter.
                        notifyItemChanged(from)
                    }
                }
            }

            EDIT_OUTGOING_LINE_REQUEST -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // A missing extra gives an empty number, which updateOutgoingLine shows as "no
                    // number". save() then sends the changed number as well.
                    telephonySettings.outgoingNumber = data.getStringExtra("number").orEmpty()
                    updateOutgoingLine()
                    save()
                }
            }

            else -> Unit
        }
    }

    /**
     * Falls back to empty PRIMARY_ONLY settings when the profile has none. In that case it also
     * shows a debug toast and closes the page.
     */
    private fun load(): MutableTelephonySettings {
        return profile.telephonySettings?.mutableCopy() ?:
                MutableTelephonySettings(
                    TelephonySettings.IncomingRouteTo.PRIMARY_ONLY,
                    mutableListOf(),
                    ""
                ).also {
                    showToastInDebug("error: no telephonySettings")
                    finish()
                }
            }

    /**
     * Rebuilds only when the permission actually flips, so repeated notifications with an
     * unchanged value are cheap.
     */
    private fun checkUserPermissionsChanged() {
        if (modificationEnabled ==
            profile.permissions.telephonyModify) return
        modificationEnabled =
            profile.permissions.telephonyModify
        update()
    }

    /**
     * Does nothing once the fragment is detached. Otherwise it rebuilds into the R.id.frame
     * container of the root view.
     */
    private fun update() {
        if (activity == null) return
        val v: ViewGroup =
            rootView!!.findViewById(R.id.frame)
        inflateSettings(v)
    }

    /**
     * Does nothing when the profile has no settings. Sends only when the JSON encodings differ,
     * passing newValue.copy() rather than the live object. The outgoing line is saved separately,
     * and only when its number changed; that request id is kept to match a later failure callback.
     */
    private fun save() {
        val oldValue = profile.telephonySettings?.mutableCopy() ?: return
        val newValue = telephonySettings
        if (scheduleJson.encodeToString(oldValue) != scheduleJson.encodeToString(newValue)) {
            profileApi.saveCallSettings(newValue.copy())
            if (oldValue.outgoingNumber != newValue.outgoingNumber) {
                requestId = profileApi.saveOutgoingLine(myAccount, newValue.outgoingNumber)
            }
        }
    }

    private fun onCallReceiverTap(callsReceiver: MutableTelephonySettings.CallsReceiver) {
        context?.let { ctx ->
            startActivityForResult2(
                CallsReceiverSettingsActivity.intent(ctx, callsReceiver.id),
                EDIT_CALL_RECEIVER_REQUEST
            )
        }
    }

    /**
     * Maps each route mode to its display string.
     */
    private fun getOptionTitle(route: TelephonySettings.IncomingRouteTo): String {
        @StringRes
        val textId = when (route) {
            TelephonySettings.IncomingRouteTo.PRIMARY_ONLY ->
                R.string.telephony_route_primary

            TelephonySettings.IncomingRouteTo.ALL_CONCURRENTLY ->
                R.string.telephony_route_all_concurrently

            TelephonySettings.IncomingRouteTo.ALL_SEQUENTIALLY ->
                R.string.telephony_route_all_sequentally
        }
        return resources.getString(textId)
    }

    /**
     * Every row is rebound because the bold marking of the first enabled receiver depends on the
     * mode.
     */
    private fun onIncomingRouteChanged(value: TelephonySettings.IncomingRouteTo) {
        telephonySettings.incomingRouteTo = value
        callReceiversAdapter.
        notifyDataSetChanged()
        incomingRouteTo?.title = getOptionTitle(value)
        save()
    }

    /**
     * Shows the "error" argument as the message. When no arguments are set, an empty bundle is
     * attached and the message is null.
     */
    class ErrorDialog : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val args = arguments ?: Bundle().also { arguments = it }
            val ctx = requireContext()
            val error = args.getString("error")
            return AlertDialog.Builder(ctx).logged
                .setTitle(R.string.telephony_outgoing_number)
                .setMessage(error)
                .setPositiveButton(R.string.btn_ok) { _, _ -> }
                .createThemedYesNo()
        }
    }

    /**
     * The picked index goes through byOrdinal, so the order of the string array must match the
     * order of the IncomingRouteTo constants. It reaches this fragment only as parentFragment,
     * hence the childFragmentManager used when showing it.
     */
    class PickRoute : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val ctx = requireContext()
            val settings = resources.getStringArray(R.array.telephony_incoming_routes)
            return AlertDialog.Builder(ctx).logged
                .setTitle(R.string.telephony_incoming_route)
                .setItems(settings) { dialog, which ->
                    dialog.dismiss()
                    (parentFragment as? TelephonyFragment)?.onIncomingRouteChanged(
                        TelephonySettings.IncomingRouteTo.byOrdinal(
                            which
                        )
                    )
                }
                .create()
        }
    }

    /**
     * Request codes that tell onActivityResult2 which editor activity returned.
     */
    companion object {
        private const val EDIT_CALL_RECEIVER_REQUEST = 1
        private const val EDIT_OUTGOING_LINE_REQUEST = 2
    }
}
