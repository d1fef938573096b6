/*
 * Runs the page where a new group or channel gets its topic, description, avatar and access
 * settings. The constructor binds the layout, fills both text fields and shows an avatar. It also
 * wires choice dialogs for publicity, channel type and history visibility. Each choice is stored
 * in a property whose setter updates that row's summary and calls configureUI, which recomputes
 * which rows, separators and hints are visible; the choice is then reported to the delegate. Text
 * edits refresh a remaining-characters counter and call delegate.onChanging. The caller reads the
 * trimmed results through groupTopic, groupDescription and allowNextPage.
 */
package com.pelmebex.talker.main.details.chat.newchat

import android.graphics.Bitmap
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ViewCreateGroupConfigureBinding

import ellevio.config
import ellevio.config.ServerTogglesPreferences
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.ChatType
import ellevio.messenger.Profile
import ellevio.messenger.VcardStorage
import ellevio.ui.dialogs.OptionChooseDialog
import ellevio.ui.dsl.SeparatorOption
import ellevio.ui.elements.PageBase
import ellevio.utils.hideKeyboard

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * A null account marks a fresh creation (configureUI shows the creation hint only then). A
 * non-null savedAvatar is shown instead of the account's vcard avatar.
 */
class PageEditGroupName(
        pageView: ViewGroup,
        delegate: Delegate,
        private val account: String?,
        private val avatars: Avatars,
        savedAvatar: Bitmap?,
        initialGroupTopic: String?,
        initialGroupDescription: String?
) : PageBase(delegate) {
    companion object {
        @JvmField
        val LAYOUT_ID = R.layout.view_create_group_configure

        /**
         * Both limits are enforced by a LengthFilter on the matching field and drive its
         * remaining-characters counter.
         */
        const val MAX_TOPIC_LENGTH = 64
        const val MAX_DESCRIPTION_LENGTH = 255
    }

    /**
     * Each callback below is called after the matching dialog choice has already been stored in
     * this page.
     */
    interface Delegate : PageBase.Delegate {
        fun pickGroupAvatar()
        fun onPublicChanged(isPublic: Boolean)
        fun onChannelTypeChanged(channelType: ChatType)
        fun onShowPreviousHistoryChanged(show: Boolean)
    }

    private val views = ViewCreateGroupConfigureBinding.bind(pageView)
    /**
     * -1L means no avatar binding is held; any other value is a handle that is released through
     * avatars.unbindAvatar before another image is shown.
     */
    private var avatarBinding = -1L
    private val vcards = Injekt.get<VcardStorage>()
    private val profile = Injekt.get<Profile>()

    /**
     * The DEFAULT initializer does not run this setter, so a caller must assign chatType to get
     * the channel texts and a fresh configureUI.
     */
    var chatType: ChatType = ChatType.DEFAULT
            set(value) {
                field = value
                views.groupHint.setText(if(chatType == ChatType.OPEN_CHANNEL || chatType == ChatType.CLOSED_CHANNEL) {
                    R.string.new_channel_hint
                } else {
                    R.string.new_group_hint
                })

                // Only the two channel types have a channel-type summary; other types leave the
                // row's summary as it was.
                when(chatType) {
                    ChatType.OPEN_CHANNEL -> views.channelType.summaryResource = R.string.channel_configure_open
                    ChatType.CLOSED_CHANNEL -> views.channelType.summaryResource = R.string.channel_configure_closed
                    else -> {}
                }

                configureUI()
            }

    override val id: ChatPage = ChatPage.CONFIGURE_NAME

    /**
     * isPublic and showPreviousHistory are declared below, so their initializers run after this
     * block; the click lambdas registered here read them only later, when clicked.
     */
    init {
        pageView.requestFocus()
        configureEdit(views.groupTopic, views.topicRemains, initialGroupTopic, MAX_TOPIC_LENGTH)
        configureEdit(views.groupDescription, views.descriptionRemains, initialGroupDescription, MAX_DESCRIPTION_LENGTH)
        views.groupHint.setText(if(chatType == ChatType.OPEN_CHANNEL || chatType == ChatType.CLOSED_CHANNEL) {
            R.string.new_channel_hint
        } else {
            R.string.new_group_hint
        })

        if(avatarBinding != -1L)
            avatars.unbindAvatar(avatarBinding)

        views.groupAvatar.apply {
            if(savedAvatar != null) {
                setImageBitmap(savedAvatar)
            } else {
                // The avatar kind is chosen from chatType as it is during construction, and the
                // account's vcard provides the image URI and display name.
                if(account != null) {
                    val vcard = vcards.vcard(account)
                    avatarBinding = avatars.bindAvatarToView(
                        account,
                        if(chatType == ChatType.OPEN_CHANNEL || chatType == ChatType.CLOSED_CHANNEL) {
                            AvatarType.CHANNEL
                        } else {
                            AvatarType.GROUP
                        },
                        AvatarSize.PROFILE_EDIT,
                        this,
                        vcard.avatarUri,
                        vcard.displayName
                    )
                } else {
                    // With neither a saved bitmap nor an account, setAvatar(null) shows the
                    // default drawable for the current chat type.
                    setAvatar(null)
                }
            }
            setOnClickListener { pickAvatar() }
        }

        views.groupAvatarContainer.setOnClickListener { pickAvatar() }
        views.groupHint.setOnClickListener {  }

        views.publicityType.apply {
            setDividerHasPadding(true)

            // The dialog preselects the current publicity, and its callback maps the chosen string
            // id back to a Boolean by comparing it with publicity_type_open.
            onClicked {
                it.hideKeyboard()
                val dialog = OptionChooseDialog(views.root.context, if(isPublic) {
                    R.string.publicity_type_open
                } else {
                    R.string.publicity_type_private
                }, R.string.publicity_type, listOf(
                        OptionChooseDialog.Option(R.string.publicity_type_private, R.string.publicity_type_private_description),
                        OptionChooseDialog.Option(R.string.publicity_type_open, if(chatType == ChatType.OPEN_CHANNEL || chatType == ChatType.CLOSED_CHANNEL) {
                            R.string.publicity_type_open_channel_description
                        } else {
                            R.string.publicity_type_open_description
                        })
                )) {
                    isPublic = it == R.string.publicity_type_open
                    delegate.onPublicChanged(isPublic)
                }
                dialog.show()
            }
        }

        views.channelType.onClicked {
            it.hideKeyboard()
            // For a non-channel chatType the click returns here, so no dialog is shown.
            val dialog = OptionChooseDialog(views.root.context, when(chatType) {
                ChatType.OPEN_CHANNEL -> R.string.channel_configure_open
                ChatType.CLOSED_CHANNEL -> R.string.channel_configure_closed
                else -> return@onClicked
            }, R.string.channel_configure_type, listOf(
                    OptionChooseDialog.Option(R.string.channel_configure_closed),
                    OptionChooseDialog.Option(R.string.channel_configure_open)
            )) {
                 // Any id other than the two listed options leaves chatType unchanged and notifies
                 // no one.
                 val type = when(it) {
                     R.string.channel_configure_closed -> ChatType.CLOSED_CHANNEL
                     R.string.channel_configure_open -> ChatType.OPEN_CHANNEL
                     else -> return@OptionChooseDialog
                 }

                chatType = type
                delegate.onChannelTypeChanged(type)
            }

            dialog.show()
        }

        views.showPreviousHistory.onClicked {
            it.hideKeyboard()
            // Null means the history setting is not offered; configureUI hides this row then, and
            // the click is ignored.
            val state = showPreviousHistory ?: return@onClicked
            val dialog = OptionChooseDialog(
                    views.root.context,
                    if (state) R.string.history_visibility_visible else R.string.history_visibility_hidden,
                    R.string.history_visibility,
                    listOf(
                            OptionChooseDialog.Option(
                                    R.string.history_visibility_hidden,
                                    R.string.history_visibility_hidden_description
                            ),
                            OptionChooseDialog.Option(
                                    R.string.history_visibility_visible,
                                    R.string.history_visibility_visible_description
                            )
                    )
            ) {
                showPreviousHistory = it == R.string.history_visibility_visible
                // The !! cannot fail, because the line above has just assigned a non-null Boolean.
                delegate.onShowPreviousHistoryChanged(showPreviousHistory!!)
            }

            dialog.show()
        }
    }

    /**
     * Assigning this runs the setter, which updates the publicity summary and re-runs configureUI,
     * since channel-type visibility depends on it.
     */
    var isPublic = false
        set(value) {
            field = value
            views.publicityType.summaryResource = if(isPublic) R.string.publicity_type_open else R.string.publicity_type_private
            configureUI()
        }
    /**
     * Null hides the history row and its separator; true and false only choose the summary text.
     */
    var showPreviousHistory: Boolean? = null
        set(value) {
            field = value
            views.showPreviousHistory.summaryResource = (
                if(field == true)
                    R.string.history_visibility_visible
                else
                    R.string.history_visibility_hidden
            )
            configureUI()
        }

    /**
     * This releases any bound avatar first so that a later binding update does not overwrite the
     * picked image. A null image falls back to the channel or group placeholder.
     */
    fun setAvatar(image: Bitmap?) {
        if(avatarBinding != -1L)
            avatars.unbindAvatar(avatarBinding)

        views.groupAvatar.apply {
            if(image != null) {
                setImageBitmap(image)
            } else {
                when {
                    chatType == ChatType.OPEN_CHANNEL || chatType == ChatType.CLOSED_CHANNEL -> setImageResource(R.drawable.create_channel_default_avatar_grey)
                    else -> setImageResource(R.drawable.create_chat_default_avatar)
                }
            }
        }
    }

    override val title: Int
        get() = if(chatType == ChatType.OPEN_CHANNEL || chatType == ChatType.CLOSED_CHANNEL) {
            R.string.channel_create_new_command
        } else {
            R.string.create_new_group_command
        }

    /**
     * The topic is trimmed before the check, so a topic of only spaces keeps the next page
     * disabled.
     */
    override val allowNextPage: Boolean
        get() = groupTopic.isNotBlank()

    val groupTopic: String
        get() = views.groupTopic.text.trim().toString()

    val groupDescription: String
        get() = views.groupDescription.text.trim().toString()

    private fun pickAvatar() = (delegate as Delegate).pickGroupAvatar()

    /**
     * Applies the initial text, input filters, a remaining-characters counter, IME handling and
     * multi-line wrapping to one of the two text fields.
     */
    private fun configureEdit(
            edit: EditText,
            remains: TextView,
            text: String?,
            maxLength: Int
    ) {
        // This is a reference comparison: it tells the topic field apart from the description
        // field.
        val isGroupTopic = edit == views.groupTopic

        edit.apply {
            setText(text)
            // Places the cursor after any prefilled text.
            setSelection(length())
            // Only the topic also gets NoNewLineFilter; the description may contain line breaks.
            filters = if(isGroupTopic) {
                arrayOf(
                        InputFilter.LengthFilter(maxLength),
                        NoNewLineFilter()
                )
            } else {
                arrayOf(InputFilter.LengthFilter(maxLength))
            }

            addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // For example, with the topic limit of 64 and 10 typed characters the counter
                    // shows 54; max keeps it from going below 0.
                    remains.text = Math.max(0, maxLength - length()).toString()
                    delegate.onChanging(this@PageEditGroupName)
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
            })
        }
        // setText ran before the watcher was added, so the counter is set here once for the
        // prefilled text.
        remains.text = Math.max(0, maxLength - edit.length()).toString()

        edit.setOnEditorActionListener { _, actionId, _ ->
            when(actionId) {
                // On the topic field, Next moves focus to the description. On the description
                // field, Next calls onDone only if the trimmed topic is not empty. Both cases
                // consume the action.
                EditorInfo.IME_ACTION_NEXT -> {
                    if(!isGroupTopic)
                        if(groupTopic.isNotEmpty()) delegate.onDone(this@PageEditGroupName)
                    if(isGroupTopic) {
                        views.groupDescription.requestFocus()
                    }
                    true
                }
                else -> false
            }
        }

        // Turning off horizontal scrolling and lifting the line limit lets long text wrap onto
        // more lines instead of scrolling sideways.
        edit.setHorizontallyScrolling(false)
        edit.maxLines = Int.MAX_VALUE
    }

    /**
     * Visibility rules: the channel-type row appears only for a private channel, and the publicity
     * row only with the matching create permission. The publicity separator appears if either of
     * those two rows is shown. The creation hint needs that separator and a null account.
     */
    private fun configureUI() {
        val isChannel = chatType == ChatType.OPEN_CHANNEL || chatType == ChatType.CLOSED_CHANNEL
        val historyVisible = showPreviousHistory != null
        val isCreateGroup = account == null
        // Channels and groups are checked against separate public-creation permissions on the
        // profile.
        val allowPublicCreate = if (isChannel) profile.permissions.publicChannelCreate else profile.permissions.publicChatCreate

        views.channelType.visibility = if (isChannel && !isPublic) View.VISIBLE else View.GONE
        views.publicityContainer.visibility = if (allowPublicCreate) View.VISIBLE else View.GONE

        views.publicityNewBadge.visibility = if (config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.NEW_BADGE_PUBLIC_CHATS))
            View.VISIBLE
        else View.GONE

        // The divider under the publicity row appears only when the channel-type row follows it.
        views.publicityType.dividerVisible = views.channelType.visibility == View.VISIBLE

        views.publicityType.requestLayout()

        // When the history row is hidden, the access separator becomes the last one in its
        // section.
        views.accessSettingsSeparator.type = if (historyVisible) SeparatorOption.Type.Middle else SeparatorOption.Type.Last
        views.showPreviousHistory.visibility = if (historyVisible) View.VISIBLE else View.GONE
        views.historySettingsSeparator.visibility = if (historyVisible) View.VISIBLE else View.GONE

        views.publicitySeparator.visibility =
                if (views.publicityContainer.visibility == View.VISIBLE || views.channelType.visibility == View.VISIBLE)
                    View.VISIBLE
                else View.GONE

        views.creationSettingsHint.visibility =
                if (views.publicitySeparator.visibility == View.VISIBLE && isCreateGroup)
                    View.VISIBLE
                else View.GONE
    }

    /**
     * This re-applies visibility each time the page is activated, because the property
     * initializers never ran configureUI.
     */
    override fun onActivated() {
        configureUI()
    }
}
