/*
 * Builds the SIP settings page as a scrolling list of options for DTMF, RTP ports, jitter buffer,
 * automatic connection setup, local port, TCP and the alternate port, each bound to fields of
 * settings.sip. The DTMF, port and jitter rows each open a dialog through the ValueOption
 * extensions below. Each dialog has a spinner whose position matches the companion constants, a
 * text field checked as it changes, and an OK handler that passes parsed values to the row's
 * callback. The callback writes settings.sip and refreshes the row summary. Switch rows save at
 * once, and onPause saves everything else.
 */
package com.pelmebex.talker.settings.details.editors

import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.pelmebex.talker.R

import ellevio.config
import ellevio.messenger.AppSettings
import ellevio.messenger.MutableAppSettings
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.ui.dsl.SeparatorOption
import ellevio.ui.dsl.SwitchOption
import ellevio.ui.dsl.ValueOption
import ellevio.ui.dsl.view
import ellevio.ui.elements.BoundNestedScrollView
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.backgroundColor
import ellevio.utils.breakInDebug
import ellevio.utils.configureBackNavigation
import ellevio.utils.createThemedYesNo
import ellevio.utils.currentStackTrace
import ellevio.utils.focusWithKeyboard
import ellevio.utils.hideKeyboard
import ellevio.utils.setEnabledWithAlpha

class SipActivity : BaseSettingsPageActivity()
{
    /**
     * String resource used as the page title by the base settings page.
     */
    override val settingsName = R.string.settings_sip

    /**
     * Builds the whole view tree on each call; the option rows read settings.sip once here, and
     * their callbacks write back into that same object.
     */
    override fun inflateSettings()
    {
        val sip = settings.sip
        val statusStyle = StatusStyle.dark
        // statusStyle is set to dark just above, so this picks the dark toolbar layout.
        val layoutId = if (statusStyle == StatusStyle.light)
            R.layout.view_toolbared_base_light else R.layout.view_toolbared_base_dark
        val root = layoutInflater.inflate(layoutId, null, false) as LinearLayout
        setContentView(root)

        val toolbar = root.findViewById<Toolbar>(R.id.toolbar)
        toolbar.configureBackNavigation(this)

        val roundedPanelColor = ContextCompat.getColor(this, R.color.details_background)
        root.backgroundColor = roundedPanelColor

        // The scroll view is attached to root and limited by two dimension resources passed to
        // boundTo.
        val container = root.view(::BoundNestedScrollView, { }){
            val bound = resources.getDimensionPixelSize(R.dimen.large_bound_width)
            val boundThreshold = resources.getDimensionPixelSize(R.dimen.large_bound_width_threshold)
            boundTo(bound, boundThreshold)
        }

        // Centers the scroll view horizontally, whatever kind of parent it has. Each parent type
        // keeps centering in a different field. An unknown parent is logged with a stack trace and
        // not centered.
        val containerParams = container.layoutParams
        when (containerParams)
        {
            is RelativeLayout.LayoutParams -> {
                containerParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            }
            is LinearLayout.LayoutParams -> {
                containerParams.gravity = Gravity.CENTER_HORIZONTAL
            }
            is FrameLayout.LayoutParams -> {
                containerParams.gravity = Gravity.CENTER_HORIZONTAL
            }
            else -> {
                val msg = "Unsupported ViewGroup"
                Log.wtf("assert", "$msg\n${currentStackTrace}")
                breakInDebug()
            }
        }
        // Assigning the params back applies the edited rule or gravity.
        container.layoutParams = containerParams

        val content = container.view(::LinearLayout, { }) {
            //// dtmf
            orientation = LinearLayout.VERTICAL

            // Summary shown at first; later summaries come from setValue in the callback.
            val dtmfSequence = formatDtmf(sip)
            view(::ValueOption, {
                dividerHasPadding = true

                // The metric fires only when the mode or payload differs from what is stored. For
                // example, confirming RFC2833 with the same payload reports nothing but still
                // rewrites and redisplays the values. This row does not save; onPause does.
                onDtmfChanged { mode, dtmfPayload ->
                    if (mode != sip.dtmfMode || dtmfPayload != sip.dtmfPayload) {
                        val event = when (mode) {
                            AppSettings.SipSettings.DialMode.RFC2833 -> Metrica.Events.DTMF_RFC_SET
                            AppSettings.SipSettings.DialMode.INBAND -> Metrica.Events.DTMF_INBAND_SET
                        }
                        Metrica.reportEvent(event)
                    }
                    sip.dtmfMode = mode
                    sip.dtmfPayload = dtmfPayload
                    setValue(formatDtmf(sip))
                }
            }){

                titleResource = R.string.settings_sip_dtmf
                summary = dtmfSequence
                dividerVisible = true
            }

            //// rtp ports
            val rtpPortSequence = formatRtpPort(sip.rtpPort)
            view(::ValueOption, {
                dividerHasPadding = true

                // allowStatic is false, so the port dialog always opens in range mode with its
                // mode spinner hidden.
                onPortChanged(R.string.settings_sip_rtp_ports, sip.rtpPort, false) { newPort ->
                    sip.rtpPort.portStart = newPort.portStart
                    sip.rtpPort.portEnd = newPort.portEnd
                    setValue(formatRtpPort(sip.rtpPort))
                }
            })
            {
                titleResource = R.string.settings_sip_rtp_ports
                summary = rtpPortSequence
                dividerVisible = true
            }

            //// jitter
            val jitterSequence = formatJitter(sip)
            view(::ValueOption, {
                // The mode and size are stored as given, even when the mode is adaptive and the
                // size field is hidden.
                onJitterChanged { mode, jitterBufferSizeMilliseconds ->
                    sip.jitterBufferMode = mode
                    sip.jitterBufferSizeMilliseconds = jitterBufferSizeMilliseconds
                    setValue(formatJitter(sip))
                }
            }){
                titleResource = R.string.settings_sip_jitter
                summary = jitterSequence
                dividerVisible = false
            }

            view(::SeparatorOption, { }){
                setType(SeparatorOption.Type.Middle)
            }

            // Turning auto configuration on disables the manual rows below it, and turning it off
            // enables them again. The rows are reached through the activity fields, which may be
            // null.
            val useAutoConfig = sip.useAutoConfig
            view(::SwitchOption, {
                onChanged { useAutoConfig ->
                    sip.useAutoConfig = useAutoConfig
                    // Saves at once so the new mode survives even without onPause.
                    saveSettings()
                    localPort?.setEnabledWithAlpha(!useAutoConfig)
                    useTCP?.setEnabledWithAlpha(!useAutoConfig)
                    customProxyPort?.setEnabledWithAlpha(!useAutoConfig)
                }
            }) {
                titleResource = R.string.settings_sip_connection_auto
                summaryResource = R.string.settings_sip_connection_auto_info
                setState(useAutoConfig)
                dividerVisible = true
            }

            val localPortSequence = formatLocalPort(sip.userConfig.localPort)
            // The setup block stores the row in the localPort field, so the click handler can be
            // attached after the row exists.
            view(::ValueOption, { localPort = this; dividerHasPadding = true }){
                titleResource = R.string.settings_sip_local_port
                summary = localPortSequence
                dividerVisible = true
            }
            localPort?.let {
                // The local port may be static: equal start and end, such as 5060 to 5060. The
                // dialog then offers a mode spinner, and the new value is saved at once.
                it.onPortChanged(R.string.settings_sip_local_port, sip.userConfig.localPort, true) { newPort ->
                    sip.userConfig.localPort.portStart = newPort.portStart
                    sip.userConfig.localPort.portEnd= newPort.portEnd
                    setValue(formatLocalPort(sip.userConfig.localPort))

                    saveSettings()
                }
            }

            // When the server toggle is off, this row is never created and the useTCP field stays
            // null. The ?. calls elsewhere then do nothing.
            if (config.serverToggles.sipShowTCP)
            {
                val useTCP = sip.userConfig.useTCP
                view(::SwitchOption, {
                    dividerHasPadding = true

                    // Whatever onChanged returns is kept in the useTCP field so the auto-config
                    // switch can enable or disable it.
                    this@SipActivity.useTCP = onChanged { useTCP ->
                        sip.userConfig.useTCP = useTCP
                        // Reports enable or disable from the value just stored.
                        Metrica.reportEvent(if (sip.userConfig.useTCP) Metrica.Events.SIP_TCP_ENABLE else Metrica.Events.SIP_TCP_DISABLE)
                        saveSettings()
                    }
                }) {
                    titleResource = R.string.settings_sip_use_tcp
                    setState(useTCP)
                    dividerVisible = true
                }
            }

            val useAltPort = sip.userConfig.useAltPort
            view(::SwitchOption, {
                // Kept in customProxyPort, the third row the auto-config switch controls.
                customProxyPort = onChanged { useAltPort ->
                    sip.userConfig.useAltPort = useAltPort
                    saveSettings()
                }
            }) {
                titleResource = R.string.settings_sip_use_custom_port
                setState(useAltPort)
                dividerVisible = false
            }

            // Sets the initial enabled state only after all three rows exist. Running it earlier
            // would find null fields and leave rows enabled under auto configuration.
            localPort?.let { it.setEnabledWithAlpha(!sip.useAutoConfig) }
            useTCP?.let { it.setEnabledWithAlpha(!sip.useAutoConfig) }
            customProxyPort?.let { it.setEnabledWithAlpha(!sip.useAutoConfig) }

            view(::SeparatorOption, { }){
                setType(SeparatorOption.Type.Last)
            }
        }

        val navigationStyle = NavigationStyle.ofLight(roundedPanelColor)
        adjustActivityInsets(statusStyle, container, toolbar, content, navigationBarStyle = navigationStyle)
    }

    /**
     * Saves the DTMF, RTP and jitter edits, which their callbacks do not save themselves.
     */
    override fun onPause()
    {
        super.onPause()
        saveSettings()
    }

    /**
     * Equal start and end count as a single static port and use the one-number summary. For
     * example, 5060 to 5060 gives the static text, and 5000 to 6000 gives the dynamic text with
     * both ends.
     */
    private fun formatLocalPort(port: MutableAppSettings.Port): String {
        if (port.portStart == port.portEnd) {
            return getString(
                R.string.settings_sip_local_port_static_summary,
                getString(R.string.settings_sip_local_port_static),
                port.portStart
            )
        }

        return getString(
            R.string.settings_sip_local_port_dynamic_summary,
            getString(R.string.settings_sip_local_port_dynamic),
            port.portStart,
            port.portEnd
        )
    }
    /**
     * Names the current DTMF mode by its string; the payload is not shown.
     */
    private fun formatDtmf(sip: MutableAppSettings.SipSettings): String {
        val dtmfModeTitle = when (sip.dtmfMode) {
            AppSettings.SipSettings.DialMode.RFC2833 -> R.string.settings_sip_dtmf_rfc2833
            AppSettings.SipSettings.DialMode.INBAND -> R.string.settings_sip_dtmf_inband
        }
        return getString(dtmfModeTitle)
    }
    /**
     * Always shows both ends of the RTP range, even when they are equal.
     */
    private fun formatRtpPort(port: MutableAppSettings.Port): String = getString(R.string.settings_sip_rtp_ports_summary,
        port.portStart, port.portEnd)
    /**
     * Names the jitter mode; the buffer size is not part of the summary.
     */
    private fun formatJitter(sip: MutableAppSettings.SipSettings): String {
        val title = when (sip.jitterBufferMode) {
            AppSettings.SipSettings.JitterBufferMode.ADAPTIVE -> getString(R.string.settings_sip_jitter_adaptive)
            AppSettings.SipSettings.JitterBufferMode.MANUAL -> {
                getString(R.string.settings_sip_jitter_fixed)
            }
        }
        return title
    }

    //interface
    fun View.listOfString(@StringRes vararg ids: Int): List<String> = ids.map { resources.getString(it) }

    /**
     * Sets the row's click handler to open a port dialog prefilled from port. apply runs with the
     * row as receiver and a new Port only when the fields parse. The port passed in is only read;
     * writing the new values is left to apply.
     */
    fun ValueOption.onPortChanged(@StringRes title: Int, port: MutableAppSettings.Port, allowStatic: Boolean,
                                  apply: ValueOption.(MutableAppSettings.Port) -> Unit)
    {
        onClicked {
            // Static mode is chosen only when allowed and start equals end. For example, 5060 to
            // 5060 with allowStatic opens static, but the same port with allowStatic false opens
            // dynamic.
            val mode = if (allowStatic && port.portStart == port.portEnd) LOCAL_PORT_STATIC else LOCAL_PORT_DYNAMIC
            val content = View.inflate(context, R.layout.view_options_port_dialog, null)
            val modeSpinner = content.findViewById<Spinner>(R.id.mode)
            val portSingle = content.findViewById<EditText>(R.id.port_single)
            val portSingleHint = content.findViewById<View>(R.id.port_single_hint)
            val portRange = content.findViewById<View>(R.id.port_range)
            val portStart = content.findViewById<EditText>(R.id.port_start)
            val portEnd = content.findViewById<EditText>(R.id.port_end)

            content.findViewById<TextView>(R.id.title).setText(title)

            // Throws when the entered text is not a number
            fun buildPort(spinner: Spinner, portSingle: EditText, portStart: EditText, portEnd: EditText): MutableAppSettings.Port {
                val mode = spinner.selectedItemPosition

                if (mode == LOCAL_PORT_STATIC) {
                    val single = portSingle.text.toString().toInt()
                    return MutableAppSettings.Port(single, single)
                }

                val start = portStart.text.toString().toInt()
                val end = portEnd.text.toString().toInt()
                return MutableAppSettings.Port(start, end)
            }

            val itemSelectedListener = object : AdapterView.OnItemSelectedListener{
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Shows either the single field or the range block. When static mode is
                    // allowed, the hint keeps its space (INVISIBLE) in dynamic mode; otherwise it
                    // is removed.
                    portSingle.visibility = if (position == LOCAL_PORT_STATIC) View.VISIBLE else View.GONE
                    portRange.visibility = if (position == LOCAL_PORT_DYNAMIC) View.VISIBLE else View.GONE
                    portSingleHint.visibility = when (position) {
                        LOCAL_PORT_STATIC -> View.VISIBLE
                        else -> if (allowStatic) View.INVISIBLE else View.GONE
                    }

                    // Copies the number across when the mode changes, so the port typed in one
                    // mode carries over. Static takes the range start, and dynamic takes the
                    // single value as its start.
                    if (position == LOCAL_PORT_STATIC) {
                        portSingle.setText(portStart.text)
                        portSingle.requestFocus()
                    }
                    else {
                        portStart.setText(portSingle.text)
                        portStart.requestFocus()
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) = Unit
            }

            var dialog: AlertDialog? = null
            // If the fields do not parse, apply is not called; otherwise the row's callback gets
            // the new port and the dialog closes.
            val positiveListener = DialogInterface.OnClickListener { dialog, _ ->
                val newPort = try {
                    buildPort(modeSpinner, portSingle, portStart, portEnd)
                } catch (e: Exception) {
                    return@OnClickListener
                }
                apply(this@onPortChanged, newPort)
                dialog.dismiss()
            }

            // Enables OK only while buildPort succeeds for the current spinner mode. While dialog
            // is still null during the prefill below, the ?. skips the update.
            val validator = object : TextWatcher{
                override fun afterTextChanged(s: Editable?) = Unit
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
                {
                    val portPreviewValid = try { buildPort(modeSpinner, portSingle, portStart, portEnd); true } catch (e: Exception) { false }
                    dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = portPreviewValid
                }
            }

            // One watcher is shared by all three fields, so editing any of them rechecks the whole
            // port.
            portSingle.addTextChangedListener(validator)
            portStart.addTextChangedListener(validator)
            portEnd.addTextChangedListener(validator)

            //init values
            portSingle.setText(port.portStart.toString())
            portStart.setText(port.portStart.toString())
            // A static port has start equal to end. When the dialog opens in static mode, the end
            // field is prefilled with the DYNAMIC_LOCAL end, so switching to dynamic offers a real
            // range. For example, static 5060 opens as start 5060 with the default end.
            val endValue = if (mode == LOCAL_PORT_STATIC) AppSettings.Port.DYNAMIC_LOCAL.portEnd else port.portEnd
            portEnd.setText(endValue.toString())

            // With static mode not allowed, the user never sees the spinner and it stays on the
            // dynamic position set below.
            modeSpinner.visibility = if (allowStatic == false) View.GONE else View.VISIBLE
            // The string order must match the constants: static at position 0 and dynamic at
            // position 1.
            val adapter = ArrayAdapter(modeSpinner.context, android.R.layout.simple_spinner_dropdown_item,
                modeSpinner.listOfString(R.string.settings_sip_local_port_static,
                    R.string.settings_sip_local_port_dynamic))
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            modeSpinner.adapter = adapter
            modeSpinner.onItemSelectedListener = itemSelectedListener
            // The listener is called directly as well, so field visibility and focus are right
            // before the dialog shows instead of waiting for the spinner's own callback.
            modeSpinner.setSelection(mode)
            itemSelectedListener.onItemSelected(null, null, mode, 0)

            // The field that matches the opening mode is passed to createThemedYesNo.
            val defaultButton = if (mode != LOCAL_PORT_STATIC) portStart else portSingle
            dialog = AlertDialog.Builder(context)
                .setView(content)
                .setNegativeButton(R.string.btn_cancel) { dialog, _ -> dialog.dismiss() }
                .setPositiveButton(R.string.btn_ok, positiveListener)
                .createThemedYesNo(defaultButton)
            dialog?.show()
        }
    }

    /**
     * Opens a DTMF dialog with a mode spinner and a payload field used only for RFC2833. It hands
     * apply the chosen mode and payload, and the click itself is reported as a metric.
     */
    fun ValueOption.onDtmfChanged(
            apply: ValueOption.(AppSettings.SipSettings.DialMode, dtmfPayload: Int) -> Unit)
    {
        val sip = settings.sip
        onClicked {
            Metrica.reportEvent(Metrica.Events.DTMF_CLICK)

            // Maps the stored mode to a spinner position; anything but RFC2833 opens on the inband
            // position.
            val mode = if (sip.dtmfMode == AppSettings.SipSettings.DialMode.RFC2833) DTMF_RFC2833 else DTMF_INBAND
            val content = View.inflate(context, R.layout.view_options_dtmf_dialog, null)
            val modeSpinner = content.findViewById<Spinner>(R.id.mode)
            val payload = content.findViewById<EditText>(R.id.payload)
            val payloadHint = content.findViewById<View>(R.id.payload_hint)

            val itemSelectedListener = object : AdapterView.OnItemSelectedListener{
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The payload field and its hint exist only in RFC2833 mode.
                    payload.visibility = if (position == DTMF_RFC2833) View.VISIBLE else View.GONE
                    payloadHint.visibility = if (position == DTMF_RFC2833) View.VISIBLE else View.GONE
                    // Setting the text to itself fires the watcher, which rechecks OK for the mode
                    // just selected. Switching to inband with an empty field therefore enables OK
                    // again.
                    payload.setText(payload.text)

                    if (payload.visibility == View.VISIBLE)
                        payload.focusWithKeyboard()
                    else
                        view?.hideKeyboard()
                    // Puts the cursor after the existing text.
                    payload.setSelection(payload.text.length)
                }

                override fun onNothingSelected(parent: AdapterView<*>) = Unit
            }

            var dialog: AlertDialog? = null
            payload.addTextChangedListener(object : TextWatcher{
                override fun afterTextChanged(s: Editable?) = Unit
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Only RFC2833 requires a number; inband is always valid.
                    val isPayloadValid = if (modeSpinner.selectedItemPosition == DTMF_RFC2833) try {
                        payload.text.toString().toInt()
                        true
                    } catch (e: Exception) { false } else true
                    dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = isPayloadValid
                }
            })

            // Prefills the stored payload before the dialog exists, so the watcher's button update
            // is skipped here.
            payload.setText(sip.dtmfPayload.toString())

            val positiveListener = DialogInterface.OnClickListener { dialog, _ ->
                val dialMode: AppSettings.SipSettings.DialMode
                val payloadValue: Int
                // If the payload text does not parse, the stored payload is kept. Inband never
                // reads the field and passes the stored payload on unchanged.
                if (modeSpinner.selectedItemPosition == DTMF_RFC2833){
                    dialMode = AppSettings.SipSettings.DialMode.RFC2833
                    payloadValue = try {
                        payload.text.toString().toInt()
                    } catch (e: Exception) {
                        sip.dtmfPayload
                    }
                }
                else {
                    dialMode = AppSettings.SipSettings.DialMode.INBAND
                    payloadValue = sip.dtmfPayload
                }

                apply(this@onDtmfChanged, dialMode, payloadValue)
                dialog.dismiss()
            }

            // The order must match DTMF_RFC2833 = 0 and DTMF_INBAND = 1.
            val adapter = ArrayAdapter(modeSpinner.context, android.R.layout.simple_spinner_dropdown_item,
                modeSpinner.listOfString(R.string.settings_sip_dtmf_rfc2833,
                    R.string.settings_sip_dtmf_inband))
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            modeSpinner.adapter = adapter
            modeSpinner.onItemSelectedListener = itemSelectedListener
            modeSpinner.setSelection(mode)
            itemSelectedListener.onItemSelected(null, null, mode, 0)

            // A focus view is passed only when the payload field is visible.
            val defaultButton = if (mode == DTMF_RFC2833) payload else null
            dialog = AlertDialog.Builder(context)
                .setView(content)
                .setNegativeButton(R.string.btn_cancel){ dialog, _ -> dialog.dismiss() }
                .setPositiveButton(R.string.btn_ok, positiveListener)
                .createThemedYesNo(defaultButton)
            dialog?.show()
        }
    }

    /**
     * Opens a jitter dialog: adaptive, or fixed with a size in milliseconds. It hands apply the
     * mode and a size.
     */
    fun ValueOption.onJitterChanged(
            apply: ValueOption.(AppSettings.SipSettings.JitterBufferMode, Int) -> Unit)
    {
        val sip = settings.sip
        onClicked {
            // Anything but ADAPTIVE maps to the fixed position.
            val mode = if (sip.jitterBufferMode == AppSettings.SipSettings.JitterBufferMode.ADAPTIVE) JITTER_ADAPTIVE else JITTER_FIXED
            val content = View.inflate(context, R.layout.view_options_jitter_dialog, null)
            val modeSpinner = content.findViewById<Spinner>(R.id.mode)
            val size = content.findViewById<EditText>(R.id.buffer_size)
            val sizeHint = content.findViewById<View>(R.id.buffer_size_hint)

            val itemSelectedListener = object : AdapterView.OnItemSelectedListener{
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The size field and its hint show only in fixed mode. Resetting the text
                    // fires the watcher so the OK state follows the new mode.
                    size.visibility = if (position == JITTER_FIXED) View.VISIBLE else View.GONE
                    sizeHint.visibility = if (position == JITTER_FIXED) View.VISIBLE else View.GONE
                    size.setText(size.text)
                    if (size.visibility == View.VISIBLE)
                        size.focusWithKeyboard()
                    else
                    view?.hideKeyboard()
                    size.setSelection(size.text.length)
                }

                override fun onNothingSelected(parent: AdapterView<*>) = Unit
            }

            var dialog: AlertDialog? = null
            size.addTextChangedListener(object : TextWatcher{
                override fun afterTextChanged(s: Editable?) = Unit
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Adaptive mode needs no number, so OK stays enabled there.
                    val isValid = if (modeSpinner.selectedItemPosition == JITTER_FIXED) try {
                        size.text.toString().toInt()
                        true
                    } catch (e: Exception) { false } else true
                    dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = isValid
                }
            })

            size.setText(sip.jitterBufferSizeMilliseconds.toString())

            val positiveListener = DialogInterface.OnClickListener { dialog, _ ->
                val jitterMode = if (modeSpinner.selectedItemPosition == JITTER_ADAPTIVE)
                    AppSettings.SipSettings.JitterBufferMode.ADAPTIVE else AppSettings.SipSettings.JitterBufferMode.MANUAL
                val jitterBufferSize = try { size.text.toString().toInt() } catch (e: Exception) { 200 }
                apply(this@onJitterChanged, jitterMode, jitterBufferSize)
                dialog.dismiss()
            }

            // The order must match JITTER_ADAPTIVE = 0 and JITTER_FIXED = 1.
            val adapter = ArrayAdapter(modeSpinner.context, android.R.layout.simple_spinner_dropdown_item,
                modeSpinner.listOfString(R.string.settings_sip_jitter_adaptive,
                    R.string.settings_sip_jitter_fixed))
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            modeSpinner.adapter = adapter
            modeSpinner.onItemSelectedListener = itemSelectedListener
            // Evaluates to the same position as mode.
            modeSpinner.setSelection(if (sip.jitterBufferMode == AppSettings.SipSettings.JitterBufferMode.ADAPTIVE) JITTER_ADAPTIVE else JITTER_FIXED)
            itemSelectedListener.onItemSelected(null, null, mode, 0)

            // Focus goes to the size field only when the dialog opens in fixed mode.
            val defaultFocus = if (mode == JITTER_FIXED) size else null
            dialog = AlertDialog.Builder(context)
                .setView(content)
                .setNegativeButton(R.string.btn_cancel){ dialog, _ -> dialog.dismiss() }
                .setPositiveButton(R.string.btn_ok, positiveListener)
                .createThemedYesNo(defaultFocus)
            dialog?.show()
        }

    }

    //state
    private var localPort: ValueOption? = null
    /**
     * Stays null when the TCP row is hidden by the server toggle.
     */
    private var useTCP: SwitchOption? = null
    /**
     * Holds the alternate port switch so auto configuration can enable or disable it.
     */
    private var customProxyPort: SwitchOption? = null

    /**
     * Spinner positions; each pair must match the order of the strings given to that dialog's
     * adapter.
     */
    companion object {
        const val DTMF_RFC2833 = 0
        const val DTMF_INBAND = 1

        const val LOCAL_PORT_STATIC = 0
        const val LOCAL_PORT_DYNAMIC = 1

        const val JITTER_ADAPTIVE = 0
        const val JITTER_FIXED = 1
    }
}
