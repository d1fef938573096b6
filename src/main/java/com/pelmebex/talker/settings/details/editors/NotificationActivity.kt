/*
 * Builds the settings page for one notification type. The type is named by the "titleResource"
 * intent extra, which is also the page title, and is mapped to its mutable notify settings.
 * inflateSettings creates a toolbar and a centred scroll view holding a vertical list of options:
 * a master enable switch, an optional contents switch, a vibrate switch, a sound chooser and a
 * link to the system settings. Each change writes into the shared settings object and then calls
 * saveSettings, and the master switch enables or disables the dependent options. The sound chooser
 * creates a MediaPlayer when it opens, previews a tone on each pick, and releases the player on
 * dismiss.
 */
package com.pelmebex.talker.settings.details.editors

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R
import ellevio.classes.Ringtones
import ellevio.messenger.AppSettings
import ellevio.messenger.MutableAppSettings
import ellevio.notifications.NotificationGroup
import ellevio.notifications.NotificationType
import ellevio.notifications.group
import ellevio.notifications.notificationCenter
import ellevio.singletons.Log
import ellevio.ui.dsl.LinkOption
import ellevio.ui.dsl.SwitchOption
import ellevio.ui.dsl.ValueOption
import ellevio.ui.elements.BoundNestedScrollView
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.setBackgroundColor
import ellevio.utils.breakInDebug
import ellevio.utils.configureBackNavigation
import ellevio.utils.createThemedYesNo
import ellevio.utils.currentStackTrace

class NotificationActivity: BaseSettingsPageActivity() {

	/**
	 * Falls back to settings_notifications when there is no intent or no extra. The same id is the
	 * key that notificationOptionsGroup passes to NotificationType.fromName.
	 */
	override val settingsName: Int
		@StringRes
		get() {
		return this.intent?.getIntExtra("titleResource", R.string.settings_notifications) ?:
			R.string.settings_notifications
	}

	/**
	 * onSettingsClose runs before the base class handles the back press.
	 */
	override fun backPressed() {
		onSettingsClose()
		super.backPressed()
	}

	/**
	 * The home item triggers onSettingsClose, and the item is still passed to the superclass
	 * afterwards.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			android.R.id.home -> {
				onSettingsClose()
			}
		}
		return super.onOptionsItemSelected(item)
	}

	override fun inflateSettings() {
		val statusColor = StatusStyle.dark
		val resId = if (statusColor == StatusStyle.light) {
			R.layout.view_toolbared_base_light
		} else {
			R.layout.view_toolbared_base_dark
		}

		val root = this.layoutInflater.inflate(resId, null, false) as LinearLayout
		setContentView(root)

		val toolbar = root.findViewById<Toolbar>(R.id.toolbar)
		toolbar.configureBackNavigation(this)

		val backgroundColor = ContextCompat.getColor(this, R.color.details_background)
		setBackgroundColor(root, backgroundColor)

		val scrollView = BoundNestedScrollView(root.context)
		val expandedWidth = scrollView.resources.getDimensionPixelSize(R.dimen.large_bound_width)
		val collapseAt = scrollView.resources.getDimensionPixelSize(R.dimen.large_bound_width_threshold)
		scrollView.boundTo(expandedWidth, collapseAt)
		root.addView(scrollView)

		// root is a LinearLayout, so addView gave the scroll view LinearLayout.LayoutParams, and
		// the LinearLayout branch is the one taken here.
		val layoutParams = scrollView.layoutParams
		when (layoutParams) {
			is FrameLayout.LayoutParams -> {
				layoutParams.gravity = Gravity.CENTER_HORIZONTAL
			}
			is LinearLayout.LayoutParams -> {
				layoutParams.gravity = Gravity.CENTER_HORIZONTAL
			}
			is RelativeLayout.LayoutParams -> {
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
			}
			else -> {
				Log.wtf("assert", "Unsupported ViewGroup" + "\n" + currentStackTrace)
				breakInDebug()
			}
		}
		// The params are assigned back so the changed gravity or rule takes effect in layout.
		scrollView.layoutParams = layoutParams

		val itemsLayout = LinearLayout(scrollView.context)
		itemsLayout.orientation = LinearLayout.VERTICAL
		this.notificationOptionsGroup(itemsLayout)
		scrollView.addView(itemsLayout)

		val navigationStyle = NavigationStyle.ofLight(backgroundColor)
		adjustActivityInsets(
			statusColor,
			scrollView, toolbar, itemsLayout,
			navigationBarStyle = navigationStyle
		)
	}

	// -------------------------------------------------------------------------------
	// Media player:
	// -------------------------------------------------------------------------------

	var mediaPlayer: MediaPlayer? = null

	// -------------------------------------------------------------------------------
	// UI elements:
	// -------------------------------------------------------------------------------

	private var selectedIndex: Int = -1

	/**
	 * If the type cannot be resolved or has no matching settings object, the method returns and
	 * the container stays empty.
	 */
	private fun notificationOptionsGroup(container: LinearLayout) {
		val type = NotificationType.fromName(this.settingsName) ?: return

		val notificationSettings =
			type.toMutableNotificationSettings(settings.notifications) ?: return

		val isCallSettings = (type.group() == NotificationGroup.CALLS)
		// System, incoming-call and VKS-invite types get no contents switch, so contentsSwitch
		// stays null and the null-safe calls skip it.
		val haveContentsSetting = when (type) {
			NotificationType.N11_SYSTEM,
			NotificationType.N01_INCOMING_CALL,
			NotificationType.N015_INVITE_VKS -> false
			else -> true
		}

		// These are declared before the master switch so its listener can reach options that are
		// created later. The closure reads them when a change happens, by which time they are set.
		var contentsSwitch: SwitchOption? = null
		var vibrateSwitch: SwitchOption? = null
		var soundOption: ValueOption? = null

		val enableAllNotifications = notificationSettings.enabled
		SwitchOption(container.context).also {
			it.titleResource = R.string.settings_notify_notifications
			it.setState(enableAllNotifications)
			it.dividerVisible = true
			container.addView(it)

			// Turning the master switch off only disables the dependent options. Their stored
			// values stay unchanged.
			it.onChanged { state ->
				notificationSettings.enabled = state

				contentsSwitch?.setEnabled(state)
				vibrateSwitch?.setEnabled(state)
				soundOption?.setEnabled(state)

				saveSettings()
			}
		}

		if (haveContentsSetting) {
			val showContents = notificationSettings.showContent
			contentsSwitch = SwitchOption(container.context).also {
				it.titleResource = R.string.settings_notify_contents
				it.setState(showContents)
				it.dividerVisible = true
				container.addView(it)

				it.onChanged { state ->
					notificationSettings.showContent = state
					saveSettings()
				}
			}
		}

		val enableVibration = notificationSettings.vibrate
		vibrateSwitch = SwitchOption(container.context).also {
			it.titleResource = R.string.settings_notify_vibrate
			it.setState(enableVibration)
			it.dividerVisible = true
			container.addView(it)

			it.onChanged { state ->
				notificationSettings.vibrate = state
				saveSettings()
			}
		}

		// The summary is formatted with enabled = true whatever the master switch says, unlike the
		// top-level formatNotificationTone, which passes settings.enabled.
		val notificationSound = Ringtones.formatNotificationTone(
				this, notificationSettings, enabled = true, isCallSettings)
		soundOption = ValueOption(container.context).also {
			it.titleResource = R.string.settings_notify_sound
			it.setSummary(notificationSound)
			it.dividerVisible = true
			container.addView(it)

			// The callback runs only after OK with a valid index. It stores the chosen uri and
			// refreshes the displayed summary.
			this.onSelectSound(it, notificationSettings, isCallSettings) { valueOption, value ->
				notificationSettings.sound = value

				valueOption.setValue(
					Ringtones.formatNotificationTone(
						this, notificationSettings, enabled = true, isCallSettings))

				saveSettings()
			}
		}

		LinkOption(container.context).also { button ->

			button.iconResource = R.drawable.icon_link_outside
			button.titleResource = type.nameResId
			button.dividerVisible = true
			container.addView(button)

			button.onClicked {
				notificationCenter.openSystemSettings(type)
			}
		}

		// The master listener only fires on a change, so the initial enabled state of the
		// dependent options is applied here, once all of them exist.
		val enabled = notificationSettings.enabled
		contentsSwitch?.setEnabled(enabled)
		vibrateSwitch?.setEnabled(enabled)
		soundOption?.setEnabled(enabled)
	}

	// -------------------------------------------------------------------------------
	// Sound dialog:
	// -------------------------------------------------------------------------------

	private fun newMediaPlayer(): MediaPlayer {
		// On API 26 and later the player uses notification AudioAttributes. Older versions use the
		// deprecated stream type, which is why DEPRECATION is suppressed on onSelectSound.
		val player = MediaPlayer()
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val attributes: AudioAttributes = AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_NOTIFICATION)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build()
			player.setAudioAttributes(attributes)
		} else {
			player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION)
		}
		player.setLooping(false)
		return player
	}

	@Suppress("DEPRECATION")
	private fun onSelectSound(
		option: ValueOption,
		settings: MutableAppSettings.NotifySettings,
		isCallSettings: Boolean,
		apply: (ValueOption, String) -> Unit
	) = option.apply {
		// The tone list and wasSpeaker are read once, when the option is wired up, not on each
		// click. The dismiss listener therefore restores the speaker state captured at page build
		// time.
		val ringtones = Ringtones.getInstance(this@NotificationActivity)
		val sounds =
			if (isCallSettings) ringtones.callTones
			else ringtones.notifyTones

		val audio = option.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
		val wasSpeaker = audio.isSpeakerphoneOn

		this.onClicked {
			// A new player is made on every open and released in the dismiss listener.
			mediaPlayer = this@NotificationActivity.newMediaPlayer()

			val uri = settings.sound
			// If the stored uri is not in the list, indexOfFirst gives -1 and the dialog opens
			// with nothing checked. OK then applies nothing unless the user picks an item.
			val index = sounds.indexOfFirst { it.uri == uri }
			selectedIndex = index

			val names = sounds.map { it.name }.toTypedArray()

			AlertDialog.Builder(option.context, R.style.AppMaterialTheme_Dialog)
				.setTitle(option.resources.getString(R.string.settings_notify_sound))
				.setSingleChoiceItems(names, selectedIndex) { _, which ->
					selectedIndex = which

					// The speakerphone is forced on for the preview only in normal audio mode.
					if (audio.mode == AudioManager.MODE_NORMAL && !audio.isSpeakerphoneOn) {
						audio.isSpeakerphoneOn = true
					}

					playRingtone(option.context, selectedIndex, isCallSettings)
				}
				.setNegativeButton(R.string.btn_cancel) { dialog, _ ->
					dialog.dismiss()
				}
				.setPositiveButton(R.string.btn_ok) { dialog, _ ->
					if (selectedIndex in sounds.indices) {
						// this is the ValueOption receiver of option.apply, so the callback gets
						// the same option back.
						apply.invoke(this, sounds[selectedIndex].uri)
					}
					dialog.dismiss()
				}
				.setOnDismissListener {
					// This runs after OK, Cancel or any other dismissal. Clearing the field makes
					// later calls to playRingtone through mediaPlayer?. do nothing.
					mediaPlayer?.release()
					mediaPlayer = null

					if (audio.mode == AudioManager.MODE_NORMAL) {
						audio.isSpeakerphoneOn = wasSpeaker
					}
				}
				.createThemedYesNo()
				.show()
		}
	}

	/**
	 * The list is fetched again using the same call/notify flag as the dialog, so the index refers
	 * to the same entry.
	 */
	private fun playRingtone(context: Context, index: Int, callTone: Boolean) {
		val ringtones = Ringtones.getInstance(context)
		val sounds =
			if (callTone) ringtones.callTones
			else ringtones.notifyTones

		if (index in sounds.indices) {
			try {
				// reset comes before setDataSource because a player that is already playing cannot
				// take a new source. prepare is synchronous. A null uri stops playback, and any
				// exception is swallowed so a failed preview leaves the dialog usable.
				val uri = AppSettings.NotifySettings.uriForSound(context, sounds[index].uri, callTone)
				if (uri != null) {
					mediaPlayer?.reset()
					mediaPlayer?.setDataSource(this@NotificationActivity, Uri.parse(uri))
					mediaPlayer?.prepare()
					mediaPlayer?.start()
				} else {
					mediaPlayer?.stop()
				}
			} catch (ignore: Exception) {
			}
		}
	}

}

/**
 * Only the listed types have a settings object. Any other type yields null, which leaves the page
 * empty and makes formatNotificationTone return an empty string.
 */
fun NotificationType.toMutableNotificationSettings(
    notifications: MutableAppSettings.NotificationSettings
): MutableAppSettings.NotifySettings? {
    return when (this) {
        NotificationType.N01_INCOMING_CALL -> notifications.call
        NotificationType.N015_INVITE_VKS -> notifications.vksInvite
        NotificationType.N014_REMINDER -> notifications.reminder
        NotificationType.N06_PRIVATE -> notifications.contact
        NotificationType.N07_GROUP -> notifications.group
        NotificationType.N08_CHANNEL -> notifications.channels
        NotificationType.N09_WEBCHAT -> notifications.pendingWebchats
        NotificationType.N10_MY_WEBCHAT -> notifications.webchats
        NotificationType.N16_BPM_TICKET_UPDATE -> notifications.supportTickets
        NotificationType.N11_SYSTEM -> notifications.system
        else -> null
    }
}


/**
 * The result reflects the type's current enabled state and whether the type belongs to the calls
 * group.
 */
fun NotificationType.formatNotificationTone(
    context: Context,
    notifications: MutableAppSettings.NotificationSettings
): String {
    val settings = toMutableNotificationSettings(notifications) ?: return ""
    return Ringtones.formatNotificationTone(
        context,
        settings,
        settings.enabled,
        group() == NotificationGroup.CALLS
    )
}
