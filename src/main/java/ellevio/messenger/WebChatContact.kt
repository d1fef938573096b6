/*
 * Models a contact who wrote in through a web chat or messenger channel, so that it can be used
 * wherever a BaseContact is expected. The constructor stores the fields, and init caps the phone,
 * SIP and email arrays. The source methods turn the short source code into an icon and a label,
 * and the shared sourceText in the companion builds that label. toJsonWebChatContact maps the
 * fields onto the API's JsonPersonalContact, and copy rebuilds through the constructor, so the
 * caps apply again.
 */
package ellevio.messenger

import com.pelmebex.talker.App
import com.pelmebex.talker.R
import kotlinx.serialization.Serializable
import ellevio.api.JsonPersonalContact
import ellevio.api.toAvatarUri
import ellevio.config.BuildType
import ellevio.singletons.Log
import ellevio.utils.nullIfBlank
import ellevio.utils.nullIfEmpty

@Serializable
class WebChatContact(val id: String,
                     val source: String,
                     val sourceUrl: String? = null,
                     val widgetId: String? = null,
                     val widgetName: String? = null,
                     override val name: FullName,
                     override val avatar: String,
                     override val birthday: Long? = null,
                     override val company: Company,
                     override var phones: Array<ValueWithKind>? = null,
                     override var sipIds: Array<ValueWithKind>? = null,
                     override var emails: Array<ValueWithKind>? = null,
                     override val url: String,
                     override val note: String
) : BaseContact() {

    override val type: ContactType = ContactType.WEBCHAT
    /**
     * The account is just the id; getIdFromAccount in the companion returns it unchanged as the
     * reverse mapping.
     */
    override val account: String = id
    override val avatarUri: String = avatar.toAvatarUri()

    /**
     * The limits are 10 phones and 5 SIP ids and emails, keeping the leading entries. copyOfRange
     * has an exclusive end, so 12 phones become indices 0 to 9. Null or short arrays are left as
     * they are.
     */
    init {
        phones = if (phones == null || phones!!.size <= 10) phones else phones!!.copyOfRange(0, 10)
        sipIds = if (sipIds == null || sipIds!!.size <= 5) sipIds else sipIds!!.copyOfRange(0, 5)
        emails = if (emails == null || emails!!.size <= 5) emails else emails!!.copyOfRange(0, 5)
    }

    /**
     * The source codes match those in sourceText. Any other code returns 0, meaning no drawable,
     * so callers must check for it before using it as a resource id.
     */
    fun getSourceIconId(): Int = when (source) {
        "mobile" -> R.drawable.incoming_messages_icon_mobile
        "fb" -> R.drawable.incoming_messages_icon_facebook
        "tg" -> R.drawable.incoming_messages_icon_telegram
        "vb" -> R.drawable.incoming_messages_icon_viber
        "vk" -> R.drawable.incoming_messages_icon_vkontakte
        "wa" -> R.drawable.incoming_messages_icon_whatsapp
        "chat" -> R.drawable.incoming_messages_icon_web
        "avito" -> R.drawable.incoming_messages_icon_avito
        else -> 0
    }

    fun getSourceText(): String = sourceText(this.source, this.sourceUrl)

    /**
     * A chat contact with a non-blank URL gets the link text holding the URL. Everything else gets
     * the request-from text wrapping the sourceText label.
     */
    fun getNotesSourceText(): String = if (this.source == "chat" && this.sourceUrl?.isNotBlank() == true)
        App.instance.getString(R.string.webchat_via_link, this.sourceUrl)
    else
        App.instance.getString(R.string.webchat_request_from, sourceText(this.source, this.sourceUrl))


    fun toJsonWebChatContact(): JsonPersonalContact {
        // This placeholder is built first so that something is returned even if the real
        // construction below throws.
        var jsonContact = JsonPersonalContact("", null, null, null, null, null, "?", null, null, null, null,
                null, null, null, null, null, null, null, null)
        try {
            jsonContact = JsonPersonalContact(
                    id = id.nullIfEmpty(),
                    localId = null,
                    source = source,
                    sourceUrl = sourceUrl,
                    widgetId = widgetId,
                    widgetName = widgetName,
                    firstName = name.firstName,
                    lastName = name.lastName,
                    avatarId = avatar.nullIfEmpty(),
                    birthday = birthday,
                    company = company.name.nullIfEmpty(),
                    position = company.position.nullIfEmpty(),
                    department = company.department.nullIfEmpty(),
                    phones = phones?.map { it.toJsonPhone() }?.toTypedArray(),
                    emails = emails?.map { it.toJsonEmail() }?.toTypedArray(),
                    sipIds = sipIds?.map { it.toJsonSip() }?.toTypedArray(),
                    flags = null,
                    url = url.nullIfEmpty(),
                    note = note.nullIfEmpty()
            )
        } catch (error: Exception) {
            // On failure the exception is only logged as a warning, and the placeholder is
            // returned.
            Log.w(JsonPersonalContact::class.java.name, error)
            BuildType.devFeatures.logs.showValidationExceptions
        }
        return jsonContact
    }

    /**
     * Each argument defaults to the current value, and the arrays are passed by reference, so the
     * copy shares them unless new ones are given. Building through the constructor runs init
     * again.
     */
    fun copy(
            newId: String = this.id,
            newSource: String = this.source,
            newSourceUrl: String? = this.sourceUrl,
            newWidgetId: String? = this.widgetId,
            newWidgetName: String? = this.widgetName,
            newName: FullName = this.name,
            newAvatar: String = this.avatar,
            newBirthday: Long? = this.birthday,
            newCompany: Company = this.company,
            newPhones: Array<ValueWithKind>? = this.phones,
            newSips: Array<ValueWithKind>? = this.sipIds,
            newEmails: Array<ValueWithKind>? = this.emails,
            newUrl: String = this.url,
            newNote: String = this.note
    ): WebChatContact =
        WebChatContact(newId, newSource, newSourceUrl, newWidgetId, newWidgetName, newName, newAvatar,
                newBirthday, newCompany, newPhones, newSips, newEmails, newUrl, newNote)

    companion object {

        fun getIdFromAccount(account: String): String = account

        // This holds a blank contact with empty strings, a blank name, no arrays and
        // Company.EMPTY.
        val EMPTY = WebChatContact("", "", null, null, null, FullName(""), "", null, Company.EMPTY,
                null, null, null, "", "")

        // The getter builds a new FullName from the string resource on every access instead of
        // caching one.
        val NONAME: FullName
            get() = FullName(App.resources.getString(R.string.webchat_noname))

        // For "chat" this returns the URL if it is not blank, else the web label. An unknown code
        // is returned as it is, so "xyz" gives "xyz". Only a null source falls back to the web
        // label.
        fun sourceText(source: String?, sourceUrl: String?): String = when (source) {
            "mobile" -> App.resources.getString(R.string.webchat_source_mobile)
            "fb" -> App.resources.getString(R.string.webchat_source_fb)
            "tg" -> App.resources.getString(R.string.webchat_source_telegram)
            "vb" -> App.resources.getString(R.string.webchat_source_viber)
            "vk" -> App.resources.getString(R.string.webchat_source_vk)
            "wa" -> App.resources.getString(R.string.webchat_source_whatsapp)
            "chat" -> sourceUrl?.nullIfBlank() ?: App.resources.getString(R.string.webchat_source_web)
            "avito" -> App.resources.getString(R.string.webchat_source_avito)
            else -> source ?: App.resources.getString(R.string.webchat_source_web)
        }
    }
}
