/*
 * An option row showing a profile avatar, with the avatar binding tied to the view's window
 * attachment. Both account and vcard must be set before bindAvatar binds anything. Attaching
 * binds, detaching unbinds, and setting either property does not rebind by itself, so call
 * bindAvatar after changing them while attached.
 */
package ellevio.ui.dsl

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.media.R

import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.Vcard
import ellevio.ui.avatar.MaterialAvatarView
import ellevio.ui.avatar.withDefaultAvatar

import ellevio.utils.setOnClickOnceListener

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

open class ProfileReferenceOption @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ClickableBaseOption(context, attrs, defStyleAttr) {

    protected var avatar: MaterialAvatarView

    private val avatars: Avatars = Injekt.get()

    /**
     * Handle returned by bindAvatarToView and kept so the same binding can be released later; null
     * means nothing is bound.
     */
    private var avatarBinding: Long? = null
    var account: String? = null
    var vcard: Vcard? = null

    init {
        setDividerHasPadding(false)
        init(attrs)
        avatar = findViewById(R.id.icon)
        avatar.visibility = View.VISIBLE
    }

    override fun getLayoutId() = com.pelmebex.talker.R.layout.view_material_option_profile_header

    fun bindAvatar() {
        // Releasing first stops a repeated call from leaving an earlier binding active. If account
        // or vcard is then null, the avatar stays unbound.
        unbindAvatar()
        val account = this.account ?: return
        val vcard = this.vcard ?: return
        avatar.withDefaultAvatar(AvatarType.CONTACT, account, vcard.displayName)
        avatarBinding = avatars.bindAvatarToView(account, AvatarType.CONTACT, AvatarSize.PROFILE_EDIT, avatar, vcard.avatarUri, vcard.displayName)
    }

    private fun unbindAvatar() {
        avatarBinding?.let {
            avatars.unbindAvatar(it)
            avatarBinding = null
        }
    }

    /**
     * Returns this so calls can be chained; the handler receives the avatar view, not the row.
     */
    fun onAvatarClicked(handler: (View) -> Unit) = apply {
        avatar.setOnClickOnceListener {
            handler(avatar)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        bindAvatar()
    }

    override fun onDetachedFromWindow() {
        // Unbinding before super releases the binding while the view is still attached.
        unbindAvatar()
        super.onDetachedFromWindow()
    }
}
