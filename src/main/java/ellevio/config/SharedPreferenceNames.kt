/*
 * Names each shared-preferences file the app uses and opens it by that name.
 */
package ellevio.config

import android.content.Context
import android.content.SharedPreferences

enum class SharedPreferenceNames(val value: String) {
	DEFAULT("com.mangotele.mtalker_preferences"),
	KeyboardEmojiRecents("RecentKeyboardEmoji"),
	ReactionsEmojiRecents("RecentReactions"),
	ContactListSources("ContactListSources"),
	CallsHistory("CallsHistory"),
	FileTransferService("FileTransfers"),
	AsyncTaskLifecycle("AsyncTaskLifecycle"),
	Onboarding("Onboarding"),
	Logs("Logs"),
	Autoattendant("autoattendant"),
	NotificationChannels("NotificationChannels"),
	UI("App.UI"),
	Runtime("App.Runtime"),
	ServerFeatures("Server.Features"),
	Sentry("Sentry"),
	Vks("VideoCallsPrefs"),
	Dev("App.Dev"),
	BuildType("App.BuildType")
	;

	/**
	 * It opens the file named by value in private mode, limiting access to this app. Within a
	 * process, the same name returns the same SharedPreferences instance.
	 */
	fun asSharedPreferences(context: Context): SharedPreferences {
		return context.getSharedPreferences(value, Context.MODE_PRIVATE)
	}
}
