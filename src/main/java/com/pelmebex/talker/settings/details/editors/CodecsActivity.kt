/*
 * Lets the user reorder the SIP codec list and switch each codec on or off, then writes the result
 * to settings. onCreate fills the shared `codecs` list from saved state or settings before calling
 * super. The adapter, the view holders and the drag callback all edit that one list in place.
 * Drags start only from each row's handle, and the adapter's canDisable flag keeps at least one
 * codec enabled. saveSettings stores the list only when its JSON encoding differs from the stored
 * one, and in that case calls CallService.applySipCodecs after super.saveSettings.
 */
package com.pelmebex.talker.settings.details.editors

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.ItemTouchHelper.DOWN
import androidx.recyclerview.widget.ItemTouchHelper.SimpleCallback
import androidx.recyclerview.widget.ItemTouchHelper.UP
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.pelmebex.talker.CallService
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.details.MutableSipCodec
import com.pelmebex.talker.settings.details.mutableCopy
import com.pelmebex.talker.settings.details.toSipCodec
import kotlinx.serialization.encodeToString
import ellevio.serialization.json
import ellevio.singletons.Log
import ellevio.ui.dsl.DslException
import ellevio.ui.dsl.SeparatorOption
import ellevio.ui.elements.BoundNestedScrollView
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.backgroundColor
import ellevio.ui.helpers.lparams
import ellevio.ui.helpers.matchParent
import ellevio.ui.helpers.wrapContent
import ellevio.utils.FullWidthDividerItemDecoration
import ellevio.utils.breakInDebug
import ellevio.utils.configureBackNavigation
import ellevio.utils.currentStackTrace
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.toArrayList

class CodecsActivity
    : BaseSettingsPageActivity()
{
    companion object {
        /**
         * Bundle key for the working codec list; onSaveInstanceState writes it and onCreate reads
         * it back.
         */
        private const val STATE_CODECS = "state1"
    }

    override val settingsName: Int
    get() = R.string.telephony_codecs

    // Allows dragging up and down, and passes zero swipe directions so rows cannot be swiped away.
    private val codecsTouchHelperCallback = object : SimpleCallback(UP or DOWN, 0)
    {
        // With long-press drag off, a drag starts only when a row's dragger calls startDrag.
        override fun isLongPressDragEnabled() = false

        override fun onMove(recyclerView: RecyclerView, source: ViewHolder, target: ViewHolder): Boolean
        {
            // Each call moves the row by one step; for example, dragging the item at 2 over the
            // one at 1 gives move(2, 1). Returning true tells ItemTouchHelper that the move was
            // applied.
            val from = source.bindingAdapterPosition
            val to =   target.bindingAdapterPosition

            codecsAdapter.move(from, to)
            return true
        }

        override fun onSwiped(viewHolder: ViewHolder, direction: Int) {}
    }
    // The callback above reads codecsAdapter only inside onMove, which runs after construction, so
    // declaring it later is fine.
    private val codecsAdapter = CodecsAdapter()
    private val codecsTouchHelper = ItemTouchHelper(codecsTouchHelperCallback)

    // The working list that the adapter indexes directly; onCreate replaces it before
    // super.onCreate runs.
    private var codecs: MutableList<MutableSipCodec> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        val codecsState = savedInstanceState?.let {
            // On API 33 and above the typed getParcelableArrayList overload is used; older
            // versions only have the deprecated untyped one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                @Suppress("DEPRECATION")
                it.getParcelableArrayList<MutableSipCodec>(STATE_CODECS)
            } else {
                it.getParcelableArrayList(STATE_CODECS, MutableSipCodec::class.java)
            }
        }

        // Restored state takes priority, so order and checkbox edits survive recreation; when
        // settings has no codecs, the list starts empty.
        if (codecsState != null)
            codecs = codecsState
        else codecs = settings.sipCodecs?.map {
            it.mutableCopy()
        }?.toMutableList() ?: ArrayList()

        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Bundle accepts only an ArrayList, so the list is converted first.
        outState.putParcelableArrayList(STATE_CODECS, codecs.toArrayList())
    }

    override fun inflateSettings()
    {
        val activity = this
        // statusStyle is fixed to dark, so darkerToolbar is false and the dark toolbar layout is
        // the one inflated.
        val statusStyle = StatusStyle.dark
            val darkerToolbar = statusStyle == StatusStyle.light

        val layout = layoutInflater.inflate(
            when {
                darkerToolbar -> R.layout.view_toolbared_base_light
                else ->         R.layout.view_toolbared_base_dark
            }, null, false
        ) as LinearLayout
            setContentView(layout)

        val toolbar = layout.findViewById<Toolbar>(R.id.toolbar)
            toolbar.configureBackNavigation(activity)

        val root = layout
        val backColor = ContextCompat.getColor(activity, R.color.details_background)
            root.backgroundColor = backColor

        /* Screen order:

        > toolbar
        > scrollableRoot
            > nestedContentLayout */

        val rootParent = root as? ViewGroup ?: throw DslException("$root is the wrong parent")

        // The scroll view is added to root first, so its layoutParams already have the root's
        // type; the branch below matches on that type, and here it is the LinearLayout case.
        val scrollableRoot = BoundNestedScrollView(rootParent.context).apply {
            boundTo(resources.getDimensionPixelSize(R.dimen.large_bound_width),
                    resources.getDimensionPixelSize(R.dimen.large_bound_width_threshold))
            rootParent.addView(this)

            layoutParams = layoutParams.apply {
                when (this) {
                    is FrameLayout.LayoutParams -> gravity = Gravity.CENTER_HORIZONTAL
                    is LinearLayout.LayoutParams -> gravity = Gravity.CENTER_HORIZONTAL
                    is RelativeLayout.LayoutParams -> addRule(RelativeLayout.CENTER_HORIZONTAL)
                    else -> {
                        // For an unknown parent type the view keeps its params as they are; the
                        // problem is only logged, and execution breaks in debug builds.
                        Log.wtf("assert", "Unsupported ViewGroup" + "\n" + currentStackTrace)
                        breakInDebug()
                    }
                }
            }
        }

        val scrollableParent = scrollableRoot as? ViewGroup
            ?: throw DslException("$scrollableRoot is the wrong parent")

        val nestedContentLayout = LinearLayout(scrollableParent.context).apply {
            orientation = LinearLayout.VERTICAL

            val listParent = this as? ViewGroup ?: throw DslException("$this is the wrong parent")
            val codecsList = RecyclerView(listParent.context).apply {
                adapter = codecsAdapter
                addItemDecoration(FullWidthDividerItemDecoration(context))
                // The list height is wrap_content inside the scroll view, and nested scrolling is
                // off further down, so the outer scroll view does all the scrolling.
                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(context)

                codecsTouchHelper.attachToRecyclerView(this)

                isNestedScrollingEnabled = false
            }
            listParent.addView(codecsList)
            codecsList.lparams(matchParent, wrapContent)

            val separatorParent = this as? ViewGroup ?: throw DslException("$this is the wrong parent")
            // The Last separator type closes off the list below its final row.
            val separator = SeparatorOption(separatorParent.context).apply {
                type = SeparatorOption.Type.Last
            }
            separatorParent.addView(separator)
        }

        scrollableParent.addView(nestedContentLayout)

        activity.adjustActivityInsets(statusStyle,
                             scrollableRoot, toolbar,
                             nestedContentLayout,
                             navigationBarStyle = NavigationStyle.ofLight(backColor))

        // Sets canDisable for the initial list; if only one codec is enabled, its row is refreshed
        // so its checkbox is locked.
        codecsAdapter.checkEnabledState()
    }

    override fun saveSettings() {
        // An empty list is never written, so the stored codecs stay unchanged.
        if (codecs.isEmpty())
        {
            super.saveSettings()
            return
        }

        val mappedCodecs = codecs.map { it.toSipCodec() }

        // Lists are compared by their JSON encodings; when nothing is stored, oldJson is null, so
        // any non-empty list counts as changed.
        val oldJson = settings.sipCodecs?.let { json.encodeToString(it) }
        val newJson = json.encodeToString(mappedCodecs)

        val codecsChanged = oldJson != newJson

        if (codecsChanged) {
            settings.sipCodecs = mappedCodecs
        }

        super.saveSettings()

        // The call service is told to apply codecs only after super.saveSettings has run and only
        // when the list changed.
        if (codecsChanged) {
            CallService.applySipCodecs()
        }
    }

    inner class CodecView constructor(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        /**
         * Set by bind so the checkbox listener edits the codec currently shown in this recycled
         * row.
         */
        var item: MutableSipCodec? = null

        val enabled = itemView.findViewById<CheckBox>(R.id.enabled)
        val name = itemView.findViewById<TextView>(R.id.name)
        val configure = itemView.findViewById<View>(R.id.configure)
        val dragger = itemView.findViewById<View>(R.id.dragger)

        init {
            enabled.setOnClickListener {
                // A second guard for the last enabled codec: unchecking it is reverted before the
                // value is copied into item.
                if (!codecsAdapter.canDisable && !enabled.isChecked) {
                    enabled.isChecked = true
                }

                item?.enabled = enabled.isChecked
                // Recounts enabled codecs so other rows lock or unlock their checkboxes.
                codecsAdapter.checkEnabledState()
            }
            
            configure.setOnClickOnceListener {
                startActivity(Intent(this@CodecsActivity, OpusSettingsActivity::class.java))
            }

            dragger.setOnTouchListener { _, event -> when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Touching the handle starts the drag at once; returning false leaves the
                    // event unconsumed.
                    codecsTouchHelper.startDrag(this)
                    false
                }
                else -> false
            } }
        }

        fun bind(codec: MutableSipCodec, canDisable: Boolean)
        {
            item = codec

            enabled.isChecked = codec.enabled
            // The checkbox is disabled only when it is checked and canDisable is false, so only
            // the last enabled codec is locked.
            enabled.isEnabled = !enabled.isChecked || canDisable

            name.text = codec.name

            configure.isVisible = false
        }
    }

    private inner class CodecsAdapter : RecyclerView.Adapter<CodecView>()
    {
        var canDisable = true

        override fun getItemCount() = codecs.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CodecView
        {
            val v = LayoutInflater.from(this@CodecsActivity)
                  .inflate(R.layout.view_telephony_codec_item, parent, false)

            return CodecView(v)
        }

        override fun onBindViewHolder(holder: CodecView, position: Int)
        {
            holder.bind(codecs[position], canDisable)
        }

        fun move(from: Int, to: Int)
        {
            if (from == to)
                return

            // Removing and then inserting shifts the rows in between; for example, [A,B,C] with
            // move(0, 2) becomes [B,C] and then [B,C,A].
            val item = codecs.removeAt(from)
            codecs.add(to, item)

            notifyItemMoved(from, to)
        }

        fun checkEnabledState()
        {
            // For example, with two codecs enabled, unchecking one makes the count 1, so
            // canDisable turns false.
            val canDisable = codecs.count(MutableSipCodec::enabled) > 1

            if (canDisable != this.canDisable)
            {
                this.canDisable = canDisable

                // Only enabled rows are refreshed, because a disabled row's checkbox is always
                // enabled whatever canDisable is.
                codecs.forEachIndexed { index, it -> if (it.enabled) notifyItemChanged(index) }
            }
        }
    }
}
