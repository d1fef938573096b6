/*
 * Lets the user pick a chat to receive either messages forwarded from inside the app or content
 * shared in from other apps through ACTION_SEND or ACTION_SEND_MULTIPLE. onCreate checks chat
 * permissions, builds or restores ForwardingFragment, and checks any shared streams for emptiness.
 * When the fragment reports a chosen chat through onForwardingSelected, shared text and files are
 * sent right away, or forwarded messages are merged into that chat's draft, and then the activity
 * finishes. A search box in the toolbar passes its query to the fragment, and its open state
 * survives recreation through the saved-state keys in the companion object.
 */
package com.pelmebex.talker.pick

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.pelmebex.talker.R
import com.pelmebex.talker.login.activity.LoginActivity
import com.pelmebex.talker.main.MainActivity

import kotlinx.serialization.encodeToString

import ellevio.api.JsonDraft
import ellevio.api.JsonMessage
import ellevio.config.BuildType
import ellevio.messenger.AuthStorage
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.Chatting
import ellevio.messenger.FileTransferService
import ellevio.messenger.LinkInfo
import ellevio.messenger.MsgKind
import ellevio.messenger.Profile
import ellevio.messenger.TextMessage
import ellevio.serialization.json
import ellevio.serialization.serializer
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.UriUtils
import ellevio.ui.Searchable
import ellevio.ui.SearchableCancellation
import ellevio.ui.dialogs.getLogged
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.setItemsVisibility
import ellevio.utils.OnBackPressedListener
import ellevio.utils.configureBackNavigation
import ellevio.utils.createThemedYesNo
import ellevio.utils.filenameFromLabel
import ellevio.utils.getFileName
import ellevio.utils.getInputStreamSizeOrNull
import ellevio.utils.getMimeType
import ellevio.utils.isTablet

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

import java.io.File
import java.io.IOException

/**
 * Picks the target chat for forwarding or sharing. inSearch, searchQuery and searchItem are shared
 * by the menu setup, back handling and state saving, so all three must stay in step with the
 * SearchView's expanded state.
 */
class ForwardingActivity : AppCompatActivity(), ForwardingFragment.Listener, SearchableCancellation {

	private val chatting: Chatting = Injekt.get()
	private val fileTransferService: FileTransferService = Injekt.get()
	private val profile: Profile = Injekt.get()
	private val chats: ChatStorage = Injekt.get()
	private val linker: LinkInfo = Injekt.get()

	private lateinit var toolbar: Toolbar
	private var fragment: ForwardingFragment? = null
	private var inSearch = false
	private var searchQuery: String? = null
	private var searchItem: MenuItem? = null

	private fun isToolbarJoinedWithTabs() = !isTablet()

	/**
	 * True only for the two share actions. Any other action, or no action, means forwarding from
	 * inside the app, which reads ARG_MESSAGES instead.
	 */
	private fun isSharing(): Boolean {
		intent?.action?.let {
			return it == Intent.ACTION_SEND || it == Intent.ACTION_SEND_MULTIPLE
		}

		return false
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_forwarding)

		toolbar = findViewById(R.id.toolbar)
		adjustActivityInsets(
			statusBarStyle = StatusStyle.dark,
			topBound = toolbar,
			navigationBarStyle = NavigationStyle.light)
		configureBackNavigation(toolbar, this, object : OnBackPressedCallback(true) {
			override fun handleOnBackPressed() {
				backPressed()
			}
		})

		supportActionBar?.title = if (isSharing()) resources.getString(R.string.action_share) else resources.getString(
			R.string.action_forward
		)

		// Without either kind of chat access, the activity shows only a dialog and finishes when
		// it is dismissed. Returning here skips creating the fragment and checking the shared
		// data.
		if (!profile.permissions.chatAccess &&
			!profile.permissions.vksChatAccess) {
			AlertDialog.Builder(this).getLogged()
				.setMessage(R.string.chats_not_available)
				.setPositiveButton(R.string.btn_ok) { dialog, _ -> dialog.dismiss() }
				.setOnDismissListener { finish() }
				.createThemedYesNo()
				.show()

			return
		}

		// After recreation the fragment manager has already restored the fragment, so it is looked
		// up by tag rather than added a second time.
		if (savedInstanceState != null) {
			inSearch = savedInstanceState.getBoolean(IS_IN_SEARCH)
			searchQuery = savedInstanceState.getString(SEARCH_QUERY)
			fragment = supportFragmentManager.findFragmentByTag(TAG_FRAGMENT) as ForwardingFragment
		}

		if (isToolbarJoinedWithTabs())
			ViewCompat.setElevation(toolbar, 0f)

		if (fragment == null) {
			// Defaults to true when the extra is absent, which is the case for share intents from
			// other apps.
			var allowChannels = intent?.getBooleanExtra(ARG_ALLOW_CHANNELS, true) ?: true
			fragment = ForwardingFragment.newInstance(
				isToolbarJoinedWithTabs(), isToolbarJoinedWithTabs(), isSharing(), allowChannels, isMediaData(intent))
			supportFragmentManager.beginTransaction()
				.add(R.id.main_content, fragment!!, TAG_FRAGMENT)
				.commit()
		}

		checkIntentData(intent)
	}

	override fun onResume() {
		super.onResume()

		// Runs on every resume, not just on creation, so losing authorization while the activity
		// is in the background still sends the user to login.
		if (!Injekt.get<AuthStorage>().isAuthorized) {
			LoginActivity.start(this)
			finish()
		}
	}


	override fun onSaveInstanceState(outState: Bundle) {
		outState.putBoolean(IS_IN_SEARCH, inSearch)
		// The query is read from the live SearchView because searchQuery holds only the value
		// restored at creation.
		if (inSearch) outState.putString(SEARCH_QUERY, (searchItem?.actionView as? SearchView)?.query?.toString())
		super.onSaveInstanceState(outState)
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.menu_search, menu)
		searchItem = menu.findItem(R.id.action_search)
		(searchItem?.actionView as? SearchView)?.run {
			queryHint = searchItem?.title
			// Keeps the keyboard from covering the list of chats in landscape full-screen editing.
			imeOptions = imeOptions or EditorInfo.IME_FLAG_NO_FULLSCREEN
			configureSearch(menu, this)
		}

		return true
	}

	private fun cancelSearch() {
		(searchItem?.actionView as? SearchView)?.run {
			setQuery(null, false)
			isIconified = true
		}
	}

	private fun configureSearch(menu: Menu, searchView: SearchView) {
		val closeButton = searchView.findViewById<View>(R.id.search_close_btn)
		// Lets the expanded search field take the full width of the toolbar.
		searchView.maxWidth = Integer.MAX_VALUE
		searchView.findViewById<EditText>(R.id.search_src_text)?.run {
			setTextColor(ContextCompat.getColor(this@ForwardingActivity, R.color.white))
			setHintTextColor(ContextCompat.getColor(this@ForwardingActivity, R.color.white))
		}

		searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

			// Trims the text and maps null to an empty string, so the fragment always receives a
			// non-null query. Clearing the field sends an empty query rather than closing the
			// search.
			override fun onQueryTextChange(newText: String?): Boolean {
				(fragment as? Searchable)?.onSearchQueryChange(newText?.trim() ?: "")
				closeButton?.postInvalidate()
				return true
			}

			// Returning true marks the submit as handled, so the SearchView takes no default
			// action. Filtering already happens as the user types.
			override fun onQueryTextSubmit(query: String?) = true
		})

		searchView.setOnSearchClickListener {
			inSearch = true
			supportActionBar?.setDisplayShowTitleEnabled(false)
			supportActionBar?.setDisplayShowHomeEnabled(false)
			menu.setItemsVisibility(R.id.action_search, false)
			(fragment as? Searchable)?.onSearchOpen()
		}

		searchView.setOnCloseListener {
			inSearch = false
			supportActionBar?.setDisplayShowTitleEnabled(true)
			supportActionBar?.setDisplayShowHomeEnabled(true)
			menu.setItemsVisibility(R.id.action_search, true)
			(fragment as? Searchable)?.onSearchClose()
			// Returning false lets the SearchView go ahead and collapse itself.
			false
		}

		// Reopens the search after recreation. Setting isIconified to false fires the search-click
		// listener, which hides the title and tells the fragment that search is open.
		if (inSearch) {
			searchView.isIconified = false
			searchView.setQuery(searchQuery, false)
		}
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {

			R.id.action_search -> true
			else -> super.onOptionsItemSelected(item)
		}
	}

	/**
	 * Handles back in a fixed order: close search first, then let any fragment that implements
	 * OnBackPressedListener consume the press, and only then leave. When this activity is the task
	 * root, as it is after a share from another app, MainActivity is started so the user does not
	 * fall out of the app.
	 */
	private fun backPressed() {
		if (inSearch) {
			cancelSearch()
			return
		}

		supportFragmentManager.fragments.forEach { fragment ->
			(fragment as? OnBackPressedListener)?.let {
				if (it.onBackPressed(false)) {
					return
				}
			}
		}

		if (isTaskRoot) {
			MainActivity.start(this)
			finish()
			return
		}

		finish()
	}

	/**
	 * Share intents are sent in full and finish here. Any other intent is treated as a forward
	 * list of JSON messages from ARG_MESSAGES.
	 */
	override fun onForwardingSelected(account: String, asMedia: Boolean) {
		when(intent?.action) {
			Intent.ACTION_SEND -> {
				forwardSingle(account, intent, asMedia)
				finish()
				return
			}
			Intent.ACTION_SEND_MULTIPLE -> {
				forwardMultiple(account, intent, asMedia)
				finish()
				return
			}
		}

		val items = intent.getStringArrayExtra(ARG_MESSAGES) ?: arrayOf()
		// Empty strings and entries that fail to decode become null and are dropped. If every
		// entry is dropped, no draft is written and the activity only finishes.
		val forwardList = items.map {
			if (it.isNotEmpty()) {
				try {
					json.decodeFromString<JsonMessage?>(it)
				}
				catch (e: Exception) {
					Log.w(JsonMessage::class.java.name, e)
					BuildType.devFeatures.logs.showValidationExceptions
					null
				}
			}
			else
				null
		}.filterNotNull().let { JsonDraft.ForwardList.fromList(it) }

		if (forwardList.isNotEmpty()) {
			// Keeps the draft's existing text and attributes and replaces only its forward list,
			// so text the user has already typed in that chat is not lost.
			val draftMessage = chats.get(account)?.draft
			chatting.updateDraftMessage(
				chatId = account,
				draft = JsonDraft(
					editTime = Clock.utc(),
					payload = JsonDraft.Payload(
						type = MsgKind.TEXT.value,
						body = draftMessage?.payload?.body ?: "",
						attributes = draftMessage?.payload?.attributes,
						null,
						null,
						null,
						forwardList = forwardList)),
				isWebChat = chats.get(account)?.type == ChatType.WEB_CHAT)

			// The chat opens only when something was actually placed in its draft.
			MainActivity.openChat(this, account)
		}

		finish()
	}

	override fun onSearchCancelled() {
		val searchView = searchItem?.actionView as? SearchView ?: return
		searchView.setQuery(null, false)
		searchView.isIconified = true
	}

	/**
	 * Returns true as soon as any shared stream URI has one of the four image or video MIME types
	 * that isMediaUri accepts. For example, a PDF together with a PNG gives true. The fragment
	 * receives this value when it is created.
	 */
	private fun isMediaData(intent: Intent?): Boolean {
		intent?.let {
			when(it.action) {
				Intent.ACTION_SEND_MULTIPLE -> {
					val uris = it.extras?.let { extras ->
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
							extras.getParcelableArrayList<Uri>(Intent.EXTRA_STREAM)
						else
							extras.getParcelableArrayList(Intent.EXTRA_STREAM, Uri::class.java)
					}
					if (uris != null) {
						uris.forEach { uri ->
							if (isMediaUri(uri)) {
								return true
							}
						}
					}
				}
				Intent.ACTION_SEND -> {
					val uri = it.extras?.let { extras ->
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
							extras.getParcelable<Uri>(Intent.EXTRA_STREAM)
						else
							extras.getParcelable(Intent.EXTRA_STREAM, Uri::class.java)
					}
					if (uri != null && isMediaUri(uri)) {
						return true
					}
				}
			}
		}

		return false
	}

	private fun isMediaUri(uri: Uri): Boolean {
		val mime = uri.getMimeType(this)
		return mime in arrayOf("image/jpg", "image/jpeg", "image/png", "video/mp4")
	}

	/**
	 * allData stays true only while every stream found is empty or unreadable. For example, sizes
	 * 0 and null set both flags and leave allData true, so the dialog shows the empty-file
	 * message, because hasEmpty takes priority. Sizes 0 and 10 set allData to false, and no dialog
	 * appears. With no stream at all both flags stay false and nothing is shown.
	 */
	private fun checkIntentData(intent: Intent?) {
		var hasEmpty = false
		var hasInaccessible = false
		var allData = true

		intent?.let {
			when(it.action) {
				Intent.ACTION_SEND_MULTIPLE -> {
					val uris = it.extras?.let { extras ->
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
							extras.getParcelableArrayList<Uri>(Intent.EXTRA_STREAM)
						else
							extras.getParcelableArrayList(Intent.EXTRA_STREAM, Uri::class.java)
					}
					if (uris != null) {
						uris.forEach { uri ->
							val len = try {
								uri.getInputStreamSizeOrNull()
							}
							catch (e: Throwable) {
								Log.e("Utils.suppress", e)
								null
							}
							when {
								len == null -> hasInaccessible = true
								len == 0L -> hasEmpty = true
								else -> allData = false
							}
						}
					}
				}
				Intent.ACTION_SEND -> {
					val uri = it.extras?.let { extras ->
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
							extras.getParcelable<Uri>(Intent.EXTRA_STREAM)
						else
							extras.getParcelable(Intent.EXTRA_STREAM, Uri::class.java)
					}
					if (uri != null) {
						val len = try {
							uri.getInputStreamSizeOrNull()
						}
						catch (e: Throwable) {
							Log.e("Utils.suppress", e)
							null
						}
						when {
							len == null -> hasInaccessible = true
							len == 0L -> hasEmpty = true
							else -> allData = false
						}
					}
				}
			}
		}

		if (allData && (hasEmpty || hasInaccessible)) {
			AlertDialog.Builder(this).getLogged()
				.setMessage(if (hasEmpty) R.string.file_picker_is_empty else R.string.file_picker_inaccessible)
				.setPositiveButton(R.string.btn_ok) { dialog, _ -> dialog.dismiss() }
				.setOnDismissListener {
					if (isTaskRoot) MainActivity.start(this)
					finish()
				}
				.createThemedYesNo()
				.show()
		}
	}


	/**
	 * Uses only the first URL that UriUtils.findUrl finds in the body. Preview details come from
	 * LinkInfo when it has them; otherwise the link carries only its text.
	 */
	private fun buildLink(body: String): TextMessage.Link? {
		val result = UriUtils.findUrl(body)
		if (result != null) {
			// The link text is taken exactly as it appears in the body
			val link = body.substring(result.start, result.end)
			return linker.get(link)?.let { TextMessage.Link(link, it.title, it.description, it.preview_url) }
				?: TextMessage.Link(link, null, null, null)
		}

		return null
	}


	private fun forwardSingle(account: String, intent: Intent, asMedia: Boolean) {
		intent.getStringExtra(Intent.EXTRA_TEXT)?.let { body ->
			val payload = if (body.startsWith("{")) {
				var payload = TextMessage.Payload(body, null, buildLink(body))
				if (body.isNotEmpty()) {
					try {
						serializer.decodeFromString<TextMessage.Payload?>(body)?.let { payload = it }
					}
					catch (e: Exception) {
						Log.w(TextMessage.Payload::class.java.name, e)
						BuildType.devFeatures.logs.showValidationExceptions
					}
				}

				payload
			}
			else {
				TextMessage.Payload(body, null, buildLink(body))
			}

			chatting.sendText(account, payload, false, null)
		}

		// Text and file are independent, so a share that carries both sends two items to the same
		// chat.
		intent.extras?.let { extras ->
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
				extras.getParcelable<Uri>(Intent.EXTRA_STREAM)
			else
				extras.getParcelable(Intent.EXTRA_STREAM, Uri::class.java)
		}?.let {
			forwardFile(account, it, asMedia)
		}

		MainActivity.openChat(this, account)
	}

	/**
	 * Unlike forwardSingle, this path tries to decode every non-empty text as a payload, whether
	 * or not it starts with a brace.
	 */
	private fun forwardMultiple(account: String, intent: Intent, asMedia: Boolean) {
		intent.getStringArrayListExtra(Intent.EXTRA_TEXT)?.forEach { body ->
			var payload = TextMessage.Payload(body, null, buildLink(body))
			if (body.isNotEmpty()) {
				try {
					serializer.decodeFromString<TextMessage.Payload?>(body)?.let { payload = it }
				}
				catch (e: Exception) {
					Log.w(TextMessage.Payload::class.java.name, e)
					BuildType.devFeatures.logs.showValidationExceptions
				}
			}

			chatting.sendText(account, payload, false, null)
		}

		intent.extras?.let { extras ->
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
				extras.getParcelableArrayList<Uri>(Intent.EXTRA_STREAM)
			else
				extras.getParcelableArrayList(Intent.EXTRA_STREAM, Uri::class.java)
		}?.forEach {
			forwardFile(account, it, asMedia)
		}

		MainActivity.openChat(this, account)
	}

	/**
	 * Returns false for file URIs inside this app's own data directory, for content URIs whose
	 * provider belongs to this package, and whenever the path, canonical form or authority cannot
	 * be resolved. Canonical paths make a path such as dataDir/../x resolve to where it really
	 * points. Any other scheme counts as foreign, and so does a content authority that no
	 * installed provider resolves.
	 */
	private fun isForeignUri(uri: Uri): Boolean {
		return when (uri.scheme?.lowercase()) {
			ContentResolver.SCHEME_FILE -> {
				val path = uri.path ?: return false
				val dataDir = try {
					File(applicationInfo.dataDir).canonicalFile
				} catch (e: IOException) {
					return false
				}
				val file = try {
					File(path).canonicalFile
				} catch (e: IOException) {
					return false
				}
				file != dataDir && !file.path.startsWith(dataDir.path + File.separator)
			}
			ContentResolver.SCHEME_CONTENT -> {
				val authority = uri.authority ?: return false
				packageManager.resolveContentProvider(authority, 0)?.packageName != packageName
			}
			else -> true
		}
	}

	private fun forwardFile(account: String, uri: Uri, asMedia: Boolean) {
		// Streams that point back into this app's own storage are logged and never uploaded.
		if (!isForeignUri(uri)) {
			Log.w(ForwardingActivity::class.java.name, "Skipping shared uri with scheme ${uri.scheme}")
			return
		}

		// An empty MIME string means neither media branch below can match, so with asMedia false
		// every file goes through the plain upload and never the image or video path.
		val mime = if (asMedia) uri.getMimeType(this) else ""
		val filename = uri.getFileName(this).filenameFromLabel(mime)

		if (mime in arrayOf("image/jpg", "image/jpeg", "image/png")) {
			fileTransferService.uploadImage(account, uri, filename, null, null)
		} else if (mime.startsWith("video/")) {
			fileTransferService.uploadVideo(account, uri, false, null, null)
		} else {
			fileTransferService.upload(account, uri, filename, null, null)
		}
	}

	companion object {
		const val ARG_MESSAGES = "arg2"
		const val ARG_ALLOW_CHANNELS = "arg3"
		const val IS_IN_SEARCH = "is_in_search"
		const val SEARCH_QUERY = "search_query"
		const val TAG_FRAGMENT = "fragment1"

		/**
		 * Does nothing for an empty list. Each message is passed as a JSON string, and channels
		 * are allowed only when no forwarded item is a voice message. For example, a text and a
		 * voice message together give allowChannels false.
		 */
		fun show(activity: Activity, forwards: JsonDraft.ForwardList) {
			if (forwards.isNotEmpty()) {
				val allowChannels = forwards.firstOrNull { it.type == MsgKind.VOICE.value } == null
				val messages = forwards.map { json.encodeToString(it) }.toTypedArray()
				activity.startActivity(
					Intent(activity, ForwardingActivity::class.java)
						.putExtra(ARG_MESSAGES, messages)
						.putExtra(ARG_ALLOW_CHANNELS, allowChannels)
				)
			}
		}
	}
}
