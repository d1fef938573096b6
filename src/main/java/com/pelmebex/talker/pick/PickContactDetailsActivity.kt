/*
 * Shows one contact's details as a checklist so the user can choose which fields to send into a
 * chat as a contact message. The companion `intent()` packs the chat id and a coarse chat-type
 * code. `onCreate` reads them, sets up the collapsing header and the list, then calls
 * `configureContact`. That method loads the contact named by the "pickedAccount" extra and hands
 * it to `inflateItems`, which builds the `Item` rows shown by `itemsAdapter`. Ticking rows changes
 * `Item.enabled` and refreshes the OK action. `onCompleted` turns the enabled rows into a
 * `MessageContact`, sends it, reports a metric by chat type and finishes with `RESULT_OK`.
 */
package com.pelmebex.talker.pick

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityContactDetailsPickBinding
import com.pelmebex.talker.main.details.chat.media.ImageViewer
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.BaseContact
import ellevio.messenger.Chat
import ellevio.messenger.ChatType
import ellevio.messenger.Chatting
import ellevio.messenger.Company
import ellevio.messenger.ContactType
import ellevio.messenger.DeviceContactsStorage
import ellevio.messenger.MessageContact
import ellevio.messenger.PersonalContactsStorage
import ellevio.messenger.ValueWithKind
import ellevio.singletons.Clock
import ellevio.singletons.Metrica
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.enable
import ellevio.utils.configureBackNavigation
import ellevio.utils.getAsFormattedPhone
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

class PickContactDetailsActivity : AppCompatActivity() {
    private val avatars: Avatars = injekt.get()
    private val chatting: Chatting = injekt.get()

    private lateinit var binding: ActivityContactDetailsPickBinding
    private var chatId: String? = null
    private var chatType: Int? = null
    private var contact: BaseContact? = null
    private var doneItem: MenuItem? = null
    /**
     * Handle from `bindAvatarToView`; it is non-null only while a binding is live and is reset in
     * `unbindAvatars`, so the same binding is never released twice.
     */
    private var avatarBinding: Long? = null
    private var expanded = false

    /**
     * One selectable row; `enabled` is the selection state read by `onCreateOptionsMenu` and
     * `onCompleted`. `valueWithKind` is null for company, department, position, URL and birthday
     * rows, and set for phone, SIP and email rows.
     */
    class Item(
        val type: ItemType,
        val text: String,
        val title: String,
        val valueWithKind: ValueWithKind?,
        var enabled: Boolean = false
    )

    /**
     * Besides marking what a row holds, the type decides separators: a separator follows a row
     * only when the next row has a different type.
     */
    enum class ItemType {
        Birthday,
        Company,
        Department,
        Position,
        Phone,
        Sip,
        Email,
        Url
    }

    companion object {
        private const val ARG_CHATID = "chatId"
        private const val ARG_CHAT_TYPE = "chatType"
        private const val STATE_IS_EXPANDED = "state5"

        /**
         * Integer codes carried in the intent extra; both channel kinds map to
         * `ARG_CHAT_TYPE_CHANNEL` and any unlisted chat type maps to `ARG_CHAT_TYPE_NONE`, which
         * reports no metric.
         */
        private const val ARG_CHAT_TYPE_NONE = 0
        private const val ARG_CHAT_TYPE_PRIVATE = 1
        private const val ARG_CHAT_TYPE_GROUP = 2
        private const val ARG_CHAT_TYPE_CHANNEL = 3

        fun intent(context: Context, chat: Chat): Intent {
            val intent = Intent(context, PickContactDetailsActivity::class.java)

            intent.putExtra(ARG_CHATID, chat.chatId)
            intent.putExtra(
                ARG_CHAT_TYPE,
                when (chat.type) {
                    ChatType.PRIVATE_CHAT -> ARG_CHAT_TYPE_PRIVATE
                    ChatType.GROUP_CHAT -> ARG_CHAT_TYPE_GROUP
                    ChatType.CLOSED_CHANNEL -> ARG_CHAT_TYPE_CHANNEL
                    ChatType.OPEN_CHANNEL -> ARG_CHAT_TYPE_CHANNEL
                    else -> ARG_CHAT_TYPE_NONE
                }
            )

            return intent
        }
    }

    var items = listOf<Item>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityContactDetailsPickBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Either a width over 820dp or a large-or-bigger screen layout counts as large; for
        // example, 800dp wide on a normal-size layout gives `SCREEN_NORMAL`.
        val screenSize = if (resources.configuration.screenWidthDp > 820) {
            CollapsingHeaderHelper.SCREEN_LARGE
        } else if (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            CollapsingHeaderHelper.SCREEN_LARGE
        } else {
            CollapsingHeaderHelper.SCREEN_NORMAL
        }
        // `getIntExtra` needs a default, so -1 marks a missing extra and becomes null;
        // `onCompleted` then matches no branch and reports nothing.
        chatType = intent.getIntExtra(ARG_CHAT_TYPE, -1)
        if (chatType == -1) {
            chatType = null
        }
        chatId = intent.getStringExtra(ARG_CHATID)
        // Without a chat id nothing can be sent, so the screen closes and `return` skips all view
        // wiring.
        if (chatId == null) {
            finish()
            return
        }
        binding.appBarLayout.addOnOffsetChangedListener(
            CollapsingHeaderHelper(resources, binding.header, binding.avatar, binding.names, null, screenSize)
        )
        adjustActivityInsets(
            StatusStyle.dark,
            topBound = binding.appBarLayout,
            bottomBound = binding.recyclerView,
            navigationBarStyle = NavigationStyle.light
        )
        binding.toolbar.configureBackNavigation(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })
        supportActionBar?.title = ""
        if (savedInstanceState != null) {
            expanded = savedInstanceState.getBoolean(STATE_IS_EXPANDED)
        }

        // The adapter is attached while `items` is still empty; `inflateItems` later swaps the
        // list in and calls `notifyDataSetChanged`.
        binding.recyclerView.adapter = itemsAdapter
        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.layoutManager = LinearLayoutManager(binding.recyclerView.context)

        // This may finish the activity at once, fill the list synchronously for device contacts,
        // or fill it later from a storage callback.
        configureContact()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_IS_EXPANDED, expanded)
        super.onSaveInstanceState(outState)
    }

    /**
     * Avatar loading follows visibility: it is bound on start and released on stop, and it is
     * bound again after the contact loads, because `contact` may still be null here.
     */
    override fun onStart() {
        super.onStart()
        bindAvatars()
    }

    override fun onStop() {
        super.onStop()
        unbindAvatars()
    }

    private fun bindAvatars() {
        // Unbinding first lets this run repeatedly, from `onStart` and from `inflateItems`,
        // without leaving an earlier binding live.
        unbindAvatars()

        val contact = contact ?: return

        val avatar = binding.avatar
        val avatarUri = contact.avatar
        val name = contact.name

        avatarBinding = avatars.bindAvatarToView(
            account = contact.account,
            type = AvatarType.CONTACT,
            size = AvatarSize.PROFILE,
            imageView = avatar,
            uri = avatarUri,
            name = name
        )

        // The viewer opens only when there is an avatar URI and the view already holds a drawable.
        avatar.setOnClickListener {
            if (!avatarUri.isBlank() && avatar.drawable != null) {
                ImageViewer.show(this, avatar, name.toString(), avatarUri)
            }
        }
    }

    private fun unbindAvatars() {
        avatarBinding?.let { binding ->
            avatars.unbindAvatar(binding)
            avatarBinding = null
        }
    }

    /**
     * Overload for plain text rows: the title always comes from the string resource and there is
     * no kind value.
     */
    private fun addItem(items: MutableList<Item>, type: ItemType, text: String, titleResId: Int) {
        val title = resources.getString(titleResId)

        items.add(
            Item(type, text, title, null)
        )
    }

    /**
     * Overload for typed values: the value's own kind label is used as the title, and the resource
     * string is used only when that label is null.
     */
    private fun addItem(
        items: MutableList<Item>,
        type: ItemType,
        text: String,
        valueWithKind: ValueWithKind,
        title: String?,
        defaultTitle: Int
    ) {
        items.add(
            Item(
                type, text, title ?: resources.getString(defaultTitle), valueWithKind
            )
        )
    }

    private fun configureContact() {
        // `intent()` does not add this extra, so the caller must add it; without it the screen
        // closes.
        val account = intent.getStringExtra("pickedAccount")
        if (account == null) {
            finish()
            return
        }

        // The account decides the storage. Device contacts are looked up synchronously, personal
        // contacts arrive through a callback that then builds the rows, and any other type closes
        // the screen.
        val contactType = BaseContact.contactTypeFromAccount(account)

        when (contactType) {
            ContactType.DEVICE -> {
                // If no device contact matches, `contact` becomes null and `inflateItems` finishes
                // the activity.
                contact = injekt.get<DeviceContactsStorage>().contacts().firstOrNull { it.account == account }
                inflateItems()
            }
            ContactType.PERSONAL -> {
                injekt.get<PersonalContactsStorage>().getContact(account) {
                    contact = it
                    inflateItems()
                }
            }
            else -> {
                finish()
            }
        }
    }

    private fun inflateItems() {
        val contact = contact
        if (contact == null) {
            finish()
            return
        }

        // Rows are added in a fixed order so that rows of the same type sit together, which the
        // separator logic depends on.
        val items = mutableListOf<Item>()

        binding.name.text = contact.name.toString()

        if (contact.company.name.isNotBlank()) {
            addItem(items, ItemType.Company, contact.company.name, R.string.personal_company)
        }
        if (contact.company.department.isNotBlank()) {
            addItem(items, ItemType.Department, contact.company.department, R.string.personal_department)
        }
        if (contact.company.position.isNotBlank()) {
            addItem(items, ItemType.Position, contact.company.position, R.string.personal_position)
        }

        // A null list adds no rows; each phone keeps its `ValueWithKind` so `onCompleted` can send
        // it as it is.
        contact.phones?.forEach {
            addItem(items, ItemType.Phone, it.value, it, it.kindAsPhone.kindLabel, R.string.personal_phone)
        }

        contact.sipIds?.forEach {
            addItem(items, ItemType.Sip, it.value, it, it.kindAsSip.kindLabel, R.string.personal_sip)
        }

        contact.emails?.forEach {
            addItem(items, ItemType.Email, it.value, it, it.kindAsEmail.kindLabel, R.string.personal_email)
        }

        if (!contact.url.isNullOrBlank()) {
            // The `isNullOrBlank` check above ensures `url` is non-null here.
            addItem(items, ItemType.Url, contact.url!!, R.string.personal_url)
        }

        // Only the formatted text is shown; `onCompleted` sends the contact's original birthday
        // value, not this text.
        contact.birthday?.let {
            addItem(items, ItemType.Birthday, Clock.formatLongDate(it), R.string.personal_birthday)
        }

        // The list is replaced as a whole and every new row starts unchecked, so any earlier
        // selection is dropped.
        this.items = items
        itemsAdapter.notifyDataSetChanged()

        bindAvatars()
    }

    /**
     * Inner class so the click handlers can call the activity's `invalidateOptionsMenu` and
     * recompute the OK state.
     */
    inner class ItemView(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val clickableView = itemView.findViewById<View>(R.id.clickableView)
        val enabled = itemView.findViewById<CheckBox>(R.id.enabled)
        val text = itemView.findViewById<TextView>(R.id.text)
        val title = itemView.findViewById<TextView>(R.id.title)
        val separator = itemView.findViewById<View>(R.id.separator)

        var item: Item? = null

        init {
            // A row tap toggles the checkbox by hand. A direct checkbox tap has already toggled
            // the checkbox itself, so that handler only copies its state into the item.
            clickableView.setOnClickListener {
                enabled.isChecked = !enabled.isChecked
                item?.enabled = enabled.isChecked
                invalidateOptionsMenu()
            }
            enabled.setOnClickListener {
                item?.enabled = enabled.isChecked
                invalidateOptionsMenu()
            }
        }

        fun bind(item: Item, hasSeparator: Boolean) {
            // The holder remembers its current item so the click handlers update the right `Item`
            // after the holder is recycled.
            this.item = item
            enabled.isChecked = item.enabled
            // Phones are stored raw and formatted only for display; the raw value is what gets
            // sent.
            if (item.type == ItemType.Phone) {
                text.text = item.text.getAsFormattedPhone()
            } else {
                text.text = item.text
            }
            title.text = item.title
            separator.visibility = if (hasSeparator) View.VISIBLE else View.GONE
        }
    }

    private val itemsAdapter = object : RecyclerView.Adapter<ItemView>() {
        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemView {
            val view = LayoutInflater.from(this@PickContactDetailsActivity).inflate(R.layout.view_contact_details_item, parent, false)
            return ItemView(view)
        }

        // For rows [Company, Phone, Phone], position 0 gets a separator (Company ≠ Phone),
        // position 1 does not, and position 2, the last row, never does.
        override fun onBindViewHolder(holder: ItemView, position: Int) {
            // A separator is drawn where the next item starts a different group
            holder.bind(items[position], position + 1 in items.indices && items[position].type != items[position + 1].type)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_ok, menu)
        doneItem = menu.findItem(R.id.action_ok)

        // The menu is rebuilt on every `invalidateOptionsMenu`, so OK is enabled exactly while at
        // least one row is checked.
        doneItem?.enable(items.any { it.enabled })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_ok) {
            onCompleted()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun onCompleted() {
        val contact = contact ?: return
        val chatId = chatId ?: return

        val name = contact.name
        // The birthday is included only when its row exists and is checked; otherwise it is null.
        val birthday = items.firstOrNull { it.type == ItemType.Birthday }?.takeIf { it.enabled }?.let { contact.birthday }
        // Unchecked company fields become empty strings rather than null.
        val company = Company(items.firstOrNull { it.enabled && it.type == ItemType.Company }?.text ?: "", items.firstOrNull { it.enabled && it.type == ItemType.Department }?.text ?: "", items.firstOrNull { it.enabled && it.type == ItemType.Position }?.text ?: "")
        // An empty selection becomes a null array rather than an empty one. The `!!` relies on
        // phone, SIP and email rows always being built by the typed `addItem` overload.
        val phones = items.filter { it.enabled && it.type == ItemType.Phone }.map { it.valueWithKind!! }.takeIf { it.isNotEmpty() }?.toTypedArray()
        val sipIds = items.filter { it.enabled && it.type == ItemType.Sip }.map { it.valueWithKind!! }.takeIf { it.isNotEmpty() }?.toTypedArray()
        val emails = items.filter { it.enabled && it.type == ItemType.Email }.map { it.valueWithKind!! }.takeIf { it.isNotEmpty() }?.toTypedArray()
        val url = items.firstOrNull { it.enabled && it.type == ItemType.Url }?.text ?: ""

        // The name is always sent whatever is checked; the other two string arguments are fixed
        // empty values.
        val contactMessage = MessageContact(name, "", birthday, company, phones, sipIds, emails, url, "")

        chatting.sendContact(chatId, contactMessage)

        when (chatType) {
            ARG_CHAT_TYPE_PRIVATE -> Metrica.reportEvent(Metrica.Events.SEND_MSG_PRIVATE)
            ARG_CHAT_TYPE_GROUP -> Metrica.reportEvent(Metrica.Events.SEND_MSG_GROUP)
            ARG_CHAT_TYPE_CHANNEL -> Metrica.reportEvent(Metrica.Events.SEND_MSG_CHANNEL)
        }

        // `RESULT_OK` tells the caller that a contact message was sent.
        setResult(Activity.RESULT_OK)
        finish()
    }
}
