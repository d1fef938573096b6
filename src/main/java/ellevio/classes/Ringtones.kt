/*
 * Reads notification and call ringtones from RingtoneManager into two lists, each led by a silent
 * entry (empty uri) and a "#builtin" entry and deduplicated by uri. A lazily created singleton
 * holds both lists, and formatNotificationTone maps a settings sound uri to its name in the
 * matching list.
 */
package ellevio.classes

import android.content.ContentUris
import android.content.Context
import android.media.RingtoneManager
import android.net.Uri

import com.pelmebex.talker.R

import ellevio.messenger.MutableAppSettings
import ellevio.singletons.Log

class Ringtones private constructor(context: Context) {
	class Tone(
		val name: String,
		val uri: String,
	)

	val notifyTones: List<Tone> = getRingtones(context)
	val callTones: List<Tone> = getRingtones(context, type = RingtoneManager.TYPE_RINGTONE)

	private fun getRingtones(context: Context, type: Int = RingtoneManager.TYPE_NOTIFICATION): List<Tone> {
		val manager = RingtoneManager(context)
		manager.setType(type)

		val tones: ArrayList<Tone?> = ArrayList<Tone?>()
		tones.add(Tone(name = context.getString(R.string.settings_notify_sound_none), uri = ""))
		tones.add(Tone(name = context.getString(R.string.settings_notify_sound_builtin), uri = "#builtin"))

		try {
			val cursor = manager.cursor
			cursor.moveToFirst()

			while (!cursor.isAfterLast) {
				val id = cursor.getLong(0)
				val name = cursor.getString(1)
				val baseUri = cursor.getString(2)
				val uri = ContentUris.withAppendedId(Uri.parse(baseUri), id).toString()
				tones.add(Tone(name = name!!, uri = uri))
				cursor.moveToNext()
			}
		} catch (t: Throwable) {
			Log.e("Ringtones", t)
		}

		// keep only the first tone for each uri
		val uniqueUris = HashSet<String?>()
		val uniqueTones = ArrayList<Tone>()

		for (tone in tones) {
			// add returns false for a repeated uri, so the earliest entry is kept, with the fixed
			// entries first.
			if (uniqueUris.add(tone?.uri)) {
				uniqueTones.add(tone!!)
			}
		}

		return uniqueTones
	}

	companion object {
		@Volatile
		private var INSTANCE: Ringtones? = null

		fun getInstance(context: Context): Ringtones =
			INSTANCE ?: synchronized(this) {
				INSTANCE ?: Ringtones(context.applicationContext).also { INSTANCE = it }
			}

		fun formatNotificationTone(context: Context, settings: MutableAppSettings.NotifySettings, enabled: Boolean, isCallSettings: Boolean): String {
			val ringtones = Ringtones.getInstance(context)
			val toneList = if (isCallSettings) ringtones.callTones else ringtones.notifyTones
			val noSound = context.getString(if (enabled) R.string.settings_notify_sound_none else R.string.settings_notify_push_disabled)

			// With both flags false, the disabled label is shown whatever the stored sound is; an
			// unmatched sound also yields noSound.
			return if (settings.enabled || enabled) {
				val tone = toneList.find { it.uri == settings.sound }
				tone?.name ?: noSound
			} else {
				noSound
			}
		}
	}
}
