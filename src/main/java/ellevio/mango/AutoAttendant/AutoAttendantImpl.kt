/*
 * Keeps the auto-attendant data (rules, product groups and melodies) cached in memory and in
 * shared preferences, and keeps it in step with the server through an AutoAttendantApi request
 * queue. Public calls enqueue endpoints, and some also change the cache right away. The queue
 * reports back through queueListener, which rewrites the cache and tells listeners through the
 * notifier. Melody audio files are fetched through downloadList and downloadMelodyFile, one melody
 * at a time. A separate preference flag records whether the welcome screen should show.
 */
package ellevio.mango.AutoAttendant

import android.content.Context

import java.io.File
import java.io.InputStream
import java.util.concurrent.Executors

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

import ellevio.classes.Storage
import ellevio.config.SharedPreferenceNames
import ellevio.errors.AttendantDataExceptionProvider
import ellevio.errors.NetworkException
import ellevio.errors.malformed
import ellevio.messenger.AuthStorage
import ellevio.serialization.scheduleJson
import ellevio.singletons.Log
import ellevio.utils.async
import ellevio.utils.getNameTag
import ellevio.utils.suppress
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.uiHandler

/**
 * Storage holds the notifier; its onUpdate, onUpdateMelodies, onGotFile and onError calls are how
 * results reach listeners.
 */
class AutoAttendantImpl(
    private val context: Context,
    authStorage: AuthStorage,
) : Storage<AutoAttendant.Listener, AutoAttendantStorageNotifier>(
    AutoAttendantStorageNotifier()
), AutoAttendant {

    companion object {
        private const val TAG = "AutoAttendant"

        private val PREFERENCES_NAME = SharedPreferenceNames.Autoattendant.value
        private const val PREFERENCES_SHOW = "show"
        private const val PREFERENCES_VALUE = "value"
    }

    /**
     * A single worker thread, so eraseAll's directory deletion runs off the caller's thread, in
     * order with other tasks sent to it.
     */
    private val asyncQueue = Executors.newSingleThreadExecutor()
    private val downloadList = mutableListOf<AAData.Melody>()

    private var _value: AAData? = null
    /**
     * When nothing is cached, the stored JSON is parsed and sorted by name, matching the order the
     * listener handlers write. If parsing yields null, AAData.EMPTY is returned but _value stays
     * null, so the next read parses again.
     */
    private val value get() = _value ?: run {
        val sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val json = sp?.getString(PREFERENCES_VALUE, "") ?: ""
        val v: AAData? = suppress { AAData.fromJson(json) }
        _value = v?.copy(
            groups = v.groups.sortedBy { it.name },
            rules = v.rules.sortedBy { it.name },
            melodies = v.melodies.takeIfNotEmpty()?.sortedBy { it.name } ?: emptyList(),
        )
        _value
    } ?: AAData.EMPTY

    /**
     * Memory is set first and the write uses apply, which is asynchronous; later reads see the new
     * value through _value.
     */
    private fun setValue(value: AAData) {
        _value = value
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)?.edit()
            ?.putString(PREFERENCES_VALUE, scheduleJson.encodeToString(AAData.serializer(), value))
            ?.apply()
    }

    override fun get() = value

    /**
     * Defaults to true when the flag was never written, so the welcome shows until dontShowWelcome
     * is called.
     */
    override fun showWelcome(): Boolean {
        val sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        return sp?.getBoolean(PREFERENCES_SHOW, true) ?: true
    }

    override fun dontShowWelcome() {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)?.edit()
            ?.putBoolean(PREFERENCES_SHOW, false)
            ?.apply()
    }

    override fun resetWelcome() {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)?.edit()
            ?.putBoolean(PREFERENCES_SHOW, true)
            ?.apply()
    }

    /**
     * Memory, stored JSON and queue are cleared on the caller's thread; only file deletion goes to
     * asyncQueue. The welcome flag is left as it is.
     */
    override fun eraseAll() {
        downloadList.clear()
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)?.edit()
            ?.remove(PREFERENCES_VALUE)
            ?.apply()
        _value = null
        queue.eraseAll()

        async(asyncQueue) {
            try {
                // The melody directory is the parent of any melody's local file
                File(AAData.Melody(0, 0, "", true).localFile()).parentFile?.also { dir ->
                    if (dir.exists()) dir.deleteRecursively()
                }
            } catch (e: Throwable) {
                Log.e(this::class.getNameTag(), e)
            }
        }
    }

    /**
     * Three independent requests; their results arrive through handleRules, handleGroups and
     * handleMelodies on queueListener.
     */
    override fun refresh() {
        queue.enqueueAction(AutoAttendantApi.ListEndpoint())
        queue.enqueueAction(AutoAttendantApi.GetGroupsEndpoint())
        queue.enqueueAction(AutoAttendantApi.GetMelodiesEndpoint())
    }

    /**
     * A rule whose id is found in the cache is replaced locally at once. A rule with a null id is
     * not added to the cache here. Any non-null id goes to UpdateEndpoint, even if it is not
     * cached.
     */
    override fun saveRule(rule: AAData.Rule) {
        val rules = value.rules.toMutableList()
        val index = rule.id?.let { id -> rules.indexOfFirst { r -> r.id == id } } ?: -1
        if (index != -1) {
            rules[index] = rule
            setValue(value.copy(rules = rules))
        }

        val endpoint = if (rule.id != null) {
            AutoAttendantApi.UpdateEndpoint.build(queue.serializer, rule)
        } else {
            AutoAttendantApi.AddEndpoint.build(queue.serializer, rule)
        }

        queue.enqueueAction(endpoint)
    }

    /**
     * The cache is written only if something was removed, but the remove request is enqueued
     * either way.
     */
    override fun removeRule(id: Int) {
        val rule = value

        val rules = rule.rules.filter { r -> r.id != id }
        if (rules.size != rule.rules.size) {
            setValue(rule.copy(rules = rules))
        }

        val endpoint = AutoAttendantApi.RemoveEndpoint.build(queue.serializer, id)
        queue.enqueueAction(endpoint)
    }

    /**
     * Returns early only if a melody with this fileId is still in downloadList. Otherwise the list
     * is reset to just this melody, and downloadMelodyFile takes it straight back off.
     */
    override fun getMelodyFile(melody: AAData.Melody) {
        downloadList.find { m -> m.fileId == melody.fileId }?.also { return }
        downloadList.clear()
        downloadList.add(melody)
        downloadMelodyFile()
    }

    override fun addMelody(
        stream: InputStream, mime: String, name: String?, completion: (Boolean) -> Unit,
    ) {
        // Only these two MIME types are sent; any other reports false on the UI thread, and no
        // request is made.
        val ext = when (mime) {
            "audio/mpeg" -> "mp3"
            "audio/x-wav" -> "wav"
            else -> {
                uiHandler.post { completion(false) }
                return
            }
        }

        // The file name sent is fixed apart from its extension, for example "message.mp3"; the
        // display name goes in the "name" field.
        val endpoint =
            AutoAttendantApi.AddMelodyEndpoint(
                "message.$ext",
                mime,
                mapOf("name" to ellevio.serialization.JsonPrimitive(name)),
                -1,
                stream,
            ) { response, throwable ->
                val body = response?.body ?: ""
                // A transport error, a null response, a missing data object, a failed check or a
                // missing melody_id all end in the catch block, which reports false.
                try {
                    if (throwable != null || response == null) {
                        throw throwable ?: NetworkException.Unknown("null")
                    }
                    val data =
                        queue.serializer.deserialize(body).jsonObject["data"]?.jsonObject
                            ?: malformed(body, "no 'data' object")
                    val resultCode =
                        data["result"]?.jsonPrimitive?.intOrNull
                    val resultText =
                        data["info"]?.takeIf { it !is JsonNull }
                            ?.let { if (it is JsonPrimitive) it.content else it.toString() }
                    // Receives the HTTP status and the result code and info from data; it may
                    // throw, which skips adding the melody.
                    AttendantDataExceptionProvider.check(
                        response.statusCode, body, resultCode, resultText,
                    )
                    val melodyId =
                        data["melody_id"]?.jsonPrimitive?.longOrNull ?: malformed(body, "no 'melody_id'")

                    // The server's melody_id is used both as id and as fileId.
                    handleMelodyAdded(AAData.Melody(melodyId, melodyId, name.orEmpty(), false))
                    completion(true)
                } catch (e: Throwable) {
                    Log.e(TAG, e.toString())
                    completion(false)
                }
            }

        queue.enqueueAction(endpoint)
    }

    /**
     * The melody leaves the cache at once, without waiting for the server's answer.
     */
    override fun removeMelody(melodyId: Long) {
        queue.enqueueAction(AutoAttendantApi.RemoveMelodyEndpoint(melodyId))
        handleMelodyRemoved(melodyId)
    }

    /**
     * Each handler replaces one part of the cached value and persists it; group updates notify no
     * one.
     */
    private val queueListener = object : AutoAttendantApi.EventListener {
        override fun handleRules(rules: List<AAData.Rule>) {
            setValue(value.copy(rules = rules.sortedBy { it.name }))
            notifier.onUpdate(value)
        }

        override fun handleGroups(groups: List<AAData.ProductGroup>) {
            setValue(value.copy(groups = groups.sortedBy { it.name }))
        }

        override fun handleMelodies(melodies: List<AAData.Melody>) {
            setValue(value.copy(melodies = melodies.sortedBy { it.name }))
            notifier.onUpdateMelodies(value)
        }

        override fun handleMelodyRemoved(melodyId: Long) {
            this@AutoAttendantImpl.handleMelodyRemoved(melodyId)
        }

        override fun refresh() {
            this@AutoAttendantImpl.refresh()
        }

        // The download is written to tempFile. Renaming it to localFile is what lets
        // downloadMelodyFile find it later. Listeners get the file on success, or null if the
        // rename fails. Then the next pending melody starts.
        override fun onDownloadSuccess(melody: AAData.Melody) {
            try {
                val tempFile = File(melody.tempFile())
                val destFile = File(melody.localFile())
                if (tempFile.renameTo(destFile)) {
                    Log.p(TAG, "#aa #download finished $destFile / ${melody.name}")
                    handleMelody(melody, destFile)
                } else {
                    handleMelody(melody, null)
                }
                downloadList.removeAll { m -> m.fileId == melody.fileId }
                downloadMelodyFile()
            } catch (e: Throwable) {
                // An exception thrown here is handled as a failed download: null is reported and
                // the queue moves on.
                onDownloadFail(melody, e)
            }
        }

        override fun onDownloadFail(melody: AAData.Melody, error: Throwable) {
            Log.e(
                TAG,
                "#aa #download #failure [fileId: ${melody.fileId} / ${melody.name}] " +
                    "- ${error.message}, $error",
            )
            handleMelody(melody, null)
            downloadMelodyFile()
        }

        override fun onRequestError(action: AutoAttendantApi.AAEndpoint, error: Throwable) {
            notifier.onError(error)
        }
    }

    /**
     * Property initializers run in declaration order, so queueListener must be declared above this
     * line.
     */
    private val queue = AutoAttendantApi(context, authStorage, queueListener)

    /**
     * Takes the next pending melody. With no fileId, it reports a null file. An existing local
     * file is reported without downloading. Otherwise a download is enqueued, and it ends in
     * onDownloadSuccess or onDownloadFail.
     */
    private fun downloadMelodyFile() {
        val m = downloadList.removeFirstOrNull() ?: return
        if (m.fileId == null) {
            handleMelody(m, null)
            return
        }

        val f = File(m.localFile())
        if (f.exists()) {
            handleMelody(m, f)
        } else {
            queue.enqueueAction(AutoAttendantApi.DownloadMelodyEndpoint(m))
        }
    }

    private fun handleMelody(melody: AAData.Melody, file: File?) {
        notifier.onGotFile(melody, file)
    }

    private fun handleMelodyAdded(melody: AAData.Melody) {
        val melodies = value.melodies.toMutableList()
        // A melody with an id already in the cache is ignored, so a repeated result cannot add it
        // twice.
        if (melodies.any { m -> m.id == melody.id }) return
        melodies.add(melody)
        setValue(value.copy(melodies = melodies.sortedBy { it.name }))
        notifier.onUpdateMelodies(value)
    }

    private fun handleMelodyRemoved(melodyId: Long) {
        val melodies = value.melodies.toMutableList()
        // removeAll returns false when nothing matched, so there is no write or notification.
        // Because of this, both removeMelody and the queue's callback can call this method for the
        // same id.
        if (!melodies.removeAll { m -> m.id == melodyId }) return
        setValue(value.copy(melodies = melodies.sortedBy { it.name }))
        notifier.onUpdateMelodies(value)
    }
}
