/*
 * Keeps the server addresses and related settings the app talks to, persisting each one in the
 * default shared preferences and falling back to the build's API config when nothing is stored.
 * Every public property copies its stored value once, at construction, and its setter writes both
 * that copy and the store, so reads never touch storage again. The stored API base also selects
 * the display name and the support links. Declaration order matters, because later initializers
 * read properties declared above them.
 */
package ellevio.config

import android.content.Context
import com.pelmebex.talker.BuildConfig
import ellevio.BaseUriConfig

class ServerApiPreferences(context: Context) : Preferences(context, SharedPreferenceNames.DEFAULT) {
	private val DEFAULT_CONFIG: BaseUriConfig = BuildConfig.API_CONFIG

	private var mangoAuthBaseValue by StringPreference(DEFAULT_CONFIG.MANGO_AUTH_BASE)

	private var vkSuvksValue by StringPreference(DEFAULT_CONFIG.VK_SUVKS_BASE)

	private var mangoCallbackValue by StringPreference(DEFAULT_CONFIG.MANGO_CALLBACK_BASE)

	private var mangoABValue by StringPreference(DEFAULT_CONFIG.MANGO_AB_BASE)

	private var apiBaseValue by StringPreference(DEFAULT_CONFIG.URI_API_BASE)

	private var fileBaseValue by StringPreference(DEFAULT_CONFIG.URI_FILES_BASE)

	private var sipProxyValue by StringPreference(DEFAULT_CONFIG.SIP_PROXY)

	private var sipProxyIpValue by StringPreference(DEFAULT_CONFIG.SIP_PROXY_IP)

	private var overrideSipAccount by StringPreference(DEFAULT_CONFIG.OVERRIDE_SIP_ACCOUNT)

	private var mangoLkValue by StringPreference(DEFAULT_CONFIG.MANGO_LK)

	// The build configs carry no mango VCS addresses, so these stay empty until set.
	private var mangoSuvcsValue by StringPreference("")

	private var mangoVcsLinkPrefixValue by StringPreference("")

	private var googlePlacesApiValue by StringPreference(ellevio.geo.PlacesApiQueue.GOOGLE_PLACES_API)

	/**
	 * Matches the stored API base against the three known configs. For example, a stored value
	 * equal to the production API base yields the production name, and an unknown value yields the
	 * build default. It runs while the object is being built, so apiBaseValue must stay declared
	 * above it.
	 */
	private fun getDefaultName(): String {
			return when (apiBaseValue) {
				BaseUriConfig.PROD_CONFIG.URI_API_BASE -> BaseUriConfig.PROD_CONFIG.NAME
				BaseUriConfig.PRES_CONFIG.URI_API_BASE -> BaseUriConfig.PRES_CONFIG.NAME
				BaseUriConfig.DEV_CONFIG.URI_API_BASE -> BaseUriConfig.DEV_CONFIG.NAME
				else -> DEFAULT_CONFIG.NAME
			}
	}

	/**
	 * The default is computed once, at construction, so a later change to URI_API_BASE does not
	 * rename an unset name.
	 */
	private var name by StringPreference(getDefaultName())

	/**
	 * Each of these properties holds its own copy. A value written straight to the store by other
	 * code is not seen until a new instance is created.
	 */
	var MANGO_CALLBACK_BASE: String = mangoCallbackValue
		set(value) {
			field = value
			mangoCallbackValue = value
		}

	var MANGO_AB_BASE: String = mangoABValue
		set(value) {
			field = value
			mangoABValue = value
		}

	var VK_SUVKS_BASE: String = vkSuvksValue
		set(value) {
			field = value
			vkSuvksValue = value
		}

	var MANGO_AUTH_BASE: String = mangoAuthBaseValue
		set(value) {
			field = value
			mangoAuthBaseValue = value
		}

	var URI_API_BASE: String = apiBaseValue
		set(value) {
			field = value
			apiBaseValue = value
		}

	var URI_FILES_BASE: String = fileBaseValue
		set(value) {
			field = value
			fileBaseValue = value
			URI_AVATAR_BASE = "$value/avatars/"
			URI_PERSONAL_AVATAR_BASE = "$value/personalAvatars/"
		}

	var SIP_PROXY: String = sipProxyValue
		set(value) {
			field = value
			sipProxyValue = value
		}

	var SIP_PROXY_IP: String = sipProxyIpValue
		set(value) {
			field = value
			sipProxyIpValue = value
		}

	@Deprecated("не понятно как этим вообще можно пользоваться, пароль то другой", ReplaceWith("null"))
	var OVERRIDE_SIP_ACCOUNT: String = overrideSipAccount
		set(value) {
			field = value
			overrideSipAccount = value
		}

	var NAME: String = name
		set(value) {
			field = value
			name = value
		}

	var MANGO_LK: String = mangoLkValue
		set(value) {
			field = value
			mangoLkValue = value
		}

	var MANGO_SUVCS_BASE: String = mangoSuvcsValue
		set(value) {
			field = value
			mangoSuvcsValue = value
		}

	var MANGO_VCS_LINK_PREFIX: String = mangoVcsLinkPrefixValue
		set(value) {
			field = value
			mangoVcsLinkPrefixValue = value
		}

	var GOOGLE_PLACES_API: String = googlePlacesApiValue
		set(value) {
			field = value
			googlePlacesApiValue = value
		}

	// Derived from URI_FILES_BASE, updated by its setter
	var URI_AVATAR_BASE: String = "$URI_FILES_BASE/avatars/"
		private set

	var URI_PERSONAL_AVATAR_BASE: String = "$URI_FILES_BASE/personalAvatars/"
		private set

	val websiteLinks: WebsiteLinks
		get() {
			// The choice rests only on a substring test, so any API base containing that host gets
			// the first set of links.
			if (URI_API_BASE.contains("talkco.example")) {
				return WebsiteLinks(
					LOGIN_CREDENTIALS_ISSUE = "https://talkco.example/de/",
					LOGIN_CREDENTIALS_HELP = "https://talkco.example/de/",
					LOGIN_PINCODE_ISSUE = "https://talkco.example/de/"
				)
			}
			return WebsiteLinks(
				LOGIN_CREDENTIALS_ISSUE = "https://www.talkco-ru.example/support/android/app/",
				LOGIN_CREDENTIALS_HELP = "https://www.talkco-ru.example/support/android/",
				LOGIN_PINCODE_ISSUE = "https://www.talkco-ru.example/support/pincode/"
			)
		}

	/**
	 * The body is empty, so eraseAll leaves every stored address in place.
	 */
	override fun eraseAll() {}

	class WebsiteLinks(
		val LOGIN_CREDENTIALS_ISSUE: String,
		val LOGIN_CREDENTIALS_HELP: String,
		val LOGIN_PINCODE_ISSUE: String
	)

	val CHAT_LINK_URL: String
		get() {
			return "$URI_API_BASE/join/"
		}
}
