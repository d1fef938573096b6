/*
 * Records analytics events, turns each into a JSON payload, stores it in a Room database and sends
 * stored events to the server through StatisticsApi. Every database call and every change to the
 * open-speed measurement runs on one background HandlerThread, so these steps run one at a time. A
 * reported event is stored and a batch send is scheduled five minutes later. The batch is read
 * back under a fresh local id and sent, then deleted on success or on errors that retrying cannot
 * fix. Open speed is tracked separately and is sent once both durations arrive or 60 seconds after
 * it starts.
 */
package ellevio.api

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import androidx.room.Room
import com.pelmebex.talker.App
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable
import ellevio.config
import ellevio.config.BuildType
import ellevio.config.ServerTogglesPreferences
import ellevio.db2.statistics.StatisticsDao
import ellevio.db2.statistics.StatisticsDatabase
import ellevio.db2.statistics.toEntity
import ellevio.db2.statistics.toEvent
import ellevio.errors.ApiException
import ellevio.errors.UnrecoverableException
import ellevio.http.ApiEndpoint
import ellevio.messenger.AuthStorage
import ellevio.messenger.Statistics
import ellevio.messenger.Statistics.*
import ellevio.messenger.TransientMetric
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.getNameTag
import ellevio.utils.randomCleanUUID

/**
 * Reporting, pushing and resending return early unless the server toggle STATISTICS is on. The
 * toggle is checked on the caller's thread when the call is made, not when the posted work runs.
 */
internal class StatisticsImpl(context: Context, authStorage: AuthStorage) : Statistics {
    /**
     * The thread is started as soon as the object is built. Its looper drives workerHandler, so
     * blocks posted from any caller run in the order they were posted.
     */
    private val thread = HandlerThread(TAG).apply { start() }
    private val workerHandler = Handler(thread.looper)

    /**
     * The API receives the same worker handler this class uses for its own work.
     */
    private val api = StatisticsApi(App.instance, workerHandler, authStorage)
    /**
     * Room by default rejects queries on the main thread, and this builder does not turn that off.
     * That is why every dao call here runs inside a block posted to workerHandler.
     */
    private val db = Room
        .databaseBuilder(context, StatisticsDatabase::class.java, "statistics.db")
        .build()

    /**
     * Calls db.dao() on every access instead of caching the result.
     */
    private val dao: StatisticsDao
        get() = db.dao()

    /**
     * A single Runnable instance lets removeCallbacks cancel every pending copy at once. For
     * example, events reported at 0 and at 2 minutes queue runs at 5 and 7 minutes. The run at 5
     * minutes removes the one at 7 and sends both events.
     */
    private val sendNewEventsTask = Runnable { sendNewEvents() }
    /**
     * The zero point for the open-speed durations. It is written on the caller's thread in
     * startOpenSpeed, while the durations are computed on the worker thread.
     */
    private var openSpeedTS = Clock.system()
    /**
     * 0 means no usage session is running. stopAppUsage skips reporting in that case.
     */
    private var startAppUsageTime = 0L
    /**
     * Posted with a 60 second delay by startOpenSpeed and cancelled whenever the open speed is
     * sent.
     */
    private val sendOpenSpeedTask = Runnable { sendOpenSpeed() }

    /**
     * ConcurrentHashMap does not accept null values, so a null from putTransientMetric removes the
     * key instead of storing it.
     */
    private val transientValues = ConcurrentHashMap<TransientMetric, Any?>()

    /**
     * Null whenever no open-speed measurement is pending. The setters below do nothing in that
     * state.
     */
    private var openSpeedData: OpenSpeedPayload? = null

    /**
     * The session start time is reset at once on the caller's thread. The server erase, the local
     * cleanup, cancelling the open-speed timer and clearing the metrics happen later, in that
     * order, on the worker.
     */
    override fun eraseAll() {
        Log.d(TAG, "#eraseAll")
        startAppUsageTime = 0L
        workerHandler.post {
            api.eraseAll()
            dao.cleanUp()
            workerHandler.removeCallbacks(sendOpenSpeedTask)
            openSpeedData = null
            transientValues.clear()
        }
    }

    /**
     * Retries batches that were tagged with a local id earlier but never deleted, each batch under
     * its own id. After the retry it schedules a normal send of new events after SEND_PERIOD.
     */
    override fun resendOldEvents() {
        if (!config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.STATISTICS)) return

        workerHandler.post {
            Log.d(TAG, "#resendOldEvents")
            // Old rows are pruned before the unsent ids are read, so the pruned rows are not
            // resent.
            dao.truncateOld()

            val localIds = dao.getNotSent()
            // Rows that fail toEvent are left out of the request but stay in the database. A
            // successful send deletes them along with the rest, because deletion goes by localId.
            // If every row of a batch fails, the list is empty, nothing is sent and the rows
            // remain.
            localIds.forEach { localId ->
                val events = dao
                    .get(localId)
                    .mapNotNull {
                        try {
                            it.toEvent()
                        } catch (e: Exception) {
                            Log.w(StatEvent::class.java.name, e)
                            BuildType.devFeatures.logs.showValidationExceptions
                            null
                        }
                    }

                doSendEvents(localId, events)
            }

            workerHandler.postDelayed(sendNewEventsTask, SEND_PERIOD)
        }
    }

    /**
     * Sends right away instead of waiting for the delayed task. sendNewEvents cancels any delayed
     * copies when it runs.
     */
    override fun pushEvents() {
        if (!config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.STATISTICS)) return

        Log.d(TAG, "#pushEvents")
        workerHandler.post(sendNewEventsTask)
    }

    /**
     * Conversion and storage happen on the worker. If either throws, the error is only logged and
     * the event is lost. Each stored event schedules another delayed send.
     */
    private fun reportEvent(event: StatEvent) {
        if (!config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.STATISTICS)) return

        workerHandler.post {
            Log.p(TAG, "#reportEvent ${event.type} - ${event.payload}")
            try {
                dao.put(event.toEntity())
                workerHandler.postDelayed(sendNewEventsTask, SEND_PERIOD)
            } catch (t: Throwable) {
                Log.e(this::class.getNameTag(), t)
            }
        }
    }

    /**
     * Cancelling first makes this run the only send, whether it came from a delay or from
     * pushEvents.
     */
    private fun sendNewEvents() {
        workerHandler.removeCallbacks(sendNewEventsTask)

        // A fresh id per call keeps each batch separate, so a success or failure deletes only the
        // rows sent in this request.
        val localId = randomCleanUUID()
        // The new id is assigned through setNewLocalId, and the rows stored under it are then read
        // back.
        val events = dao.run {
            setNewLocalId(localId)
            get(localId)
        }
            .mapNotNull {
                try {
                    it.toEvent()
                } catch (e: Exception) {
                    Log.w(StatEvent::class.java.name, e)
                    BuildType.devFeatures.logs.showValidationExceptions
                    null
                }
            }

        Log.d(TAG, "#sendNewEvents count=${events.size}, localId=$localId")

        doSendEvents(localId, events)
    }

    /**
     * An empty batch is neither sent nor deleted.
     */
    private fun doSendEvents(localId: String, events: List<StatEvent>) {
        if (events.isEmpty()) return

        // Deletes the batch on success. On error it deletes the batch only in the listed cases;
        // otherwise the rows stay under their localId for resendOldEvents.
        val action = StatisticsApi.StatsSend(api.serializer, localId, events)
            .onSuccess { _, _ ->
                removeEvents(localId)
            }.onError { r, e ->
                when {
                    // The cases are checked in order and all lead to deletion. With a null
                    // response, statusCode is null and not in 400..499. For example, a 404 deletes
                    // the batch, while a 503 with a plain exception keeps it.
                    e is ApiException.MissingRequiredParam -> removeEvents(localId)
                    e is ApiException.ParamValidationError -> removeEvents(localId)

                    //Если сервер вернул ошибку 4хх - все пропало. сбрасываем эти события.
                    r?.statusCode in 400..499 -> removeEvents(localId)
                    e is UnrecoverableException -> removeEvents(localId)
                }
            }

        api.enqueueAction(action)
    }

    /**
     * Posted to the worker so the delete is serialized with the other database work, whatever
     * thread runs the API callback.
     */
    private fun removeEvents(localId: String) {
        workerHandler.post {
            dao.remove(localId)
        }
    }

    /**
     * The base Payload arguments are evaluated when each instance is built, so sip_id holds
     * whatever mySipAccount is at that moment. Instances are immutable, so every update builds a
     * new one.
     */
    @Serializable
    private class OpenSpeedPayload(
        val timestamp: Long,
        val resume_type: String,
        val value_vats: Long?,
        val value_mt: Long?,
        val value_sip_id: Long?,
    ) : Payload("android", Build.VERSION.SDK_INT.toString(), mySipAccount)

    /**
     * Runs on the worker, either as the delayed task or from setOpenSpeedDuration. Clearing
     * openSpeedData afterwards turns later setter calls into no-ops until the next start.
     */
    private fun sendOpenSpeed() {
        Log.d(TAG, "#sendOpenSpeed")
        workerHandler.removeCallbacks(sendOpenSpeedTask)

        reportEvent(
            StatEvent(
                StatEventType.openSpeed,
                api.serializer.toJsonTree(openSpeedData)
            )
        )
        openSpeedData = null
    }

    /**
     * The zero point is set immediately. The payload, which starts as "resume" with no durations,
     * and the 60 second timer are set up on the worker.
     */
    override fun startOpenSpeed() {
        Log.d(TAG, "#startOpenSpeed")
        openSpeedTS = Clock.system()

        workerHandler.post {
            openSpeedData = OpenSpeedPayload(
                timestamp = Clock.utc(),
                resume_type = "resume",
                value_vats = null,
                value_mt = null,
                value_sip_id = null,
            )
            //Через 60 сек отправляем то, что успели собрать
            workerHandler.postDelayed(sendOpenSpeedTask, 60_000L)
        }
    }

    /**
     * Replaces only resume_type: true gives "sync" and false gives "resume". The other fields are
     * copied over.
     */
    override fun setOpenSpeedType(isSync: Boolean) {
        workerHandler.post {
            openSpeedData?.let {
                Log.d(TAG, "#setOpenSpeedType isSync=$isSync")
                openSpeedData = OpenSpeedPayload(
                    timestamp = it.timestamp,
                    resume_type = if (isSync) "sync" else "resume",
                    value_vats = it.value_vats,
                    value_mt = it.value_mt,
                    value_sip_id = it.value_sip_id,
                )
            }
        }
    }

    /**
     * The mt and sip arguments are points in time on the Clock.system scale. Each becomes a
     * duration from openSpeedTS and is clamped to at least 1. For example, openSpeedTS=1000 and
     * mt=1350 give 350, while mt=900 gives 1.
     */
    override fun setOpenSpeedDuration(mt: Long?, sip: Long?) {
        workerHandler.post {
            openSpeedData?.let {
                Log.d(TAG, "#setOpenSpeedDuration mt=$mt, sip=$sip")

                val duration_mt = mt?.let { maxOf(1L, mt - openSpeedTS) }
                val duration_sip = sip?.let { maxOf(1L, sip - openSpeedTS) }

                // The first non-null value for each duration wins; later calls cannot overwrite
                // it. value_vats is always set back to null.
                openSpeedData = OpenSpeedPayload(
                    timestamp = it.timestamp,
                    resume_type = it.resume_type,
                    value_vats = null,
                    value_mt = it.value_mt ?: duration_mt,
                    value_sip_id = it.value_sip_id ?: duration_sip,
                )

                //когда все значения получены, можно сразу отослать данные
                val speed = openSpeedData
                // Sends before the 60 second timer once both durations are present. sendOpenSpeed
                // cancels that timer.
                if (speed?.value_mt != null && speed.value_sip_id != null)
                    sendOpenSpeed()
            }
        }
    }

    override fun startAppUsage() {
        Log.d(TAG, "#startAppUsage")
        // Written on the caller's thread without posting to the worker.
        startAppUsageTime = Clock.system()
    }


    @Serializable
    private class AppUsagePayload(
        val timestamp: Long,
        val value: Long,
    ) : Payload("android", Build.VERSION.SDK_INT.toString(), mySipAccount)

    /**
     * Always resets the start time, even when nothing is reported. A stop with no start is skipped
     * because the start time is 0.
     */
    override fun stopAppUsage() {
        Log.d(TAG, "#stopAppUsage")
        val now = Clock.system()
        val duration = now - startAppUsageTime

        //Без аккаунта событие не отправляем
        if (startAppUsageTime > 0 && duration > 0 && mySipAccount.isNotEmpty()) {
            reportEvent(
                StatEvent(
                    StatEventType.appUsage,
                    api.serializer.toJsonTree(
                        AppUsagePayload(
                            timestamp = Clock.utc() - duration,
                            value = duration,
                        )
                    )
                )
            )
        }
        startAppUsageTime = 0L
    }

    @Serializable
    private class CallQualityPayload(
        val timestamp: Long,
        val context_id: Long,
        val value: String,
        val data: String?,
    ) : Payload("android", Build.VERSION.SDK_INT.toString(), mySipAccount)

    /**
     * A null data map leaves data null. Otherwise the map's entries go through
     * ApiEndpoint.Parameters.build, and the resulting values are stored as one serialized string.
     */
    override fun reportCallQualityEvent(good: Boolean, data: Map<String, Any?>?, contextId: Long) {
        reportEvent(
            StatEvent(
                StatEventType.callQuality,
                api.serializer.toJsonTree(
                    CallQualityPayload(
                        timestamp = Clock.utc(),
                        context_id = contextId,
                        value = if (good) "good" else "bad",
                        data = data?.let {
                            val params = ApiEndpoint.Parameters.build(it.toList())
                            api.serializer.serialize(
                                params?.values
                            )
                        },
                    )
                )
            )
        )
    }

    @Serializable
    private class LoginsPayload(
        val timestamp: Long,
        val login_type: String,
        val value_account: String,
    ) : Payload("android", Build.VERSION.SDK_INT.toString(), mySipAccount)

    override fun reportLoginEvent(type: LoginType, account: String) {
        reportEvent(
            StatEvent(
                StatEventType.logins,
                api.serializer.toJsonTree(
                    LoginsPayload(
                        timestamp = Clock.utc(),
                        login_type = type.value,
                        value_account = account,
                    )
                )
            )
        )
    }

    @Serializable
    private class CodecUsagePayload(
        val timestamp: Long,
        val context_id: Long,
        val call_type: String,
        val codec_name: String,
    ) : Payload("android", Build.VERSION.SDK_INT.toString(), mySipAccount)

    override fun reportCodecUsageEvent(type: CallType, codec: String, contextId: Long) {
        reportEvent(
            StatEvent(
                StatEventType.codecUsage,
                api.serializer.toJsonTree(
                    CodecUsagePayload(
                        timestamp = Clock.utc(),
                        context_id = contextId,
                        call_type = type.value,
                        codec_name = codec,
                    )
                )
            )
        )
    }

    @Serializable
    private class VideoCallsUsagePayload(
        val timestamp: Long,
        val vcs_event_type: String,
    ) : Payload("android", Build.VERSION.SDK_INT.toString(), mySipAccount)


    override fun reportVideoCallsUsageEvent(type: VcsType) {
        reportEvent(
            StatEvent(
                StatEventType.videoCallsUsage,
                api.serializer.toJsonTree(
                    VideoCallsUsagePayload(
                        timestamp = Clock.utc(),
                        vcs_event_type = type.value
                    )
                )
            )
        )
    }

    @Serializable
    private class ScreenOpenPayload(
        val timestamp: Long,
        val value: String,
    ) : Payload("android", Build.VERSION.SDK_INT.toString(), mySipAccount)

    override fun reportScreenOpenEvent(type: ScreenType) {
        reportEvent(
            StatEvent(
                StatEventType.screenOpen,
                api.serializer.toJsonTree(
                    ScreenOpenPayload(
                        timestamp = Clock.utc(),
                        value = type.value
                    )
                )
            )
        )
    }

    @Serializable
    private class VcsUsagePayload(
        val timestamp: Long,
        val value: String,
        val value_error: String,
        val data: String?,
    ) : Payload("android", Build.VERSION.SDK_INT.toString(), mySipAccount)

    /**
     * A null error is reported as VcsUsageError.OK. A message is wrapped as a serialized map under
     * the key "error".
     */
    override fun reportVcsUsageEvent(type: VcsUsageType, error: VcsUsageError?, errorMessage: String?) {
        reportEvent(
            StatEvent(
                StatEventType.vcsUsage,
                api.serializer.toJsonTree(
                    VcsUsagePayload(
                        timestamp = Clock.utc(),
                        value = type.value,
                        value_error = (error ?: VcsUsageError.OK).value,
                        data = errorMessage?.let {
                            api.serializer.serialize(
                                mapOf("error" to it)
                            )
                        }
                    )
                )
            )
        )
    }

    @Serializable
    private class ErrorPayload(
        val timestamp: Long,
        val value_error: String,
        val value_account: String,
    ) : Payload("android", Build.VERSION.SDK_INT.toString(), mySipAccount)

    override fun reportErrorEvent(error: String, account: String) {
        reportEvent(
            StatEvent(
                StatEventType.error,
                api.serializer.toJsonTree(
                    ErrorPayload(
                        timestamp = Clock.utc(),
                        value_error = error,
                        value_account = account
                    )
                )
            )
        )
    }

    @Serializable
    private class VcsRecordPayload(
        val timestamp: Long,
        val value: String,
        val value_error: String,
        val data: String?,
    ) : Payload("android", Build.VERSION.SDK_INT.toString(), mySipAccount)

    /**
     * value_error is "OK" without an error and "ERROR" with one. In that case data holds the
     * message, or "" if it has none, plus the exception's simple class name.
     */
    override fun reportVcsRecordEvent(type: VcsRecordType, error: Throwable?) {
        reportEvent(
            StatEvent(
                StatEventType.vcsRecordsUsage,
                api.serializer.toJsonTree(
                    VcsRecordPayload(
                        timestamp = Clock.utc(),
                        value = type.value,
                        value_error = if (error == null) "OK" else "ERROR",
                        data = error?.let {
                            api.serializer.serialize(
                                mapOf(
                                    "error" to (error.message ?: ""),
                                    "errorType" to error::class.java.simpleName
                                )
                            )
                        }
                    )
                )
            )
        )
    }

    @Serializable
    private class OnboardingPayload(
        val timestamp: Long,
    ) : Payload("android", Build.VERSION.SDK_INT.toString(), mySipAccount)

    /**
     * The when has no else, so adding a new Onboarding constant will not compile until it is
     * mapped to an event type.
     */
    override fun reportOnboardingView(type: Onboarding) {
        val eventType = when (type) {
            Onboarding.VIEW -> StatEventType.onboardingView
            Onboarding.SKIP -> StatEventType.onboardingSkip
        }

        reportEvent(
            StatEvent(
                eventType,
                api.serializer.toJsonTree(
                    OnboardingPayload(
                        timestamp = Clock.utc(),
                    )
                )
            )
        )
    }

    @Serializable
    private class SearchPayload(
        val timestamp: Long,
        val event_type: String,
        val value: Long,
        val data: String?,
    ) : Payload("android", Build.VERSION.SDK_INT.toString(), mySipAccount)

    /**
     * The search delay is the main value. The network delay is added as a serialized map only when
     * it is given.
     */
    override fun reportSearch(type: SearchType, searchDelay: Long, networkDelay: Long?) {
        reportEvent(
            StatEvent(
                StatEventType.listingSpeed,
                api.serializer.toJsonTree(
                    SearchPayload(
                        timestamp = Clock.utc(),
                        event_type = type.value,
                        value = searchDelay,
                        data = networkDelay?.let {
                            api.serializer.serialize(
                                mapOf("network_delay" to it)
                            )
                        }
                    )
                )
            )
        )
    }

    /**
     * Callable from any thread because the map is concurrent. Passing null clears the metric.
     */
    override fun putTransientMetric(key: TransientMetric, value: Any?) {
        if (value == null) transientValues.remove(key)
        else transientValues[key] = value
    }

    /**
     * Returns null both for a missing key and for a cleared one.
     */
    override fun getTransientMetric(key: TransientMetric): Any? {
        return transientValues[key]
    }

    // Общие поля всех событий: платформа, версия SDK и SIP-аккаунт
    @Serializable
    private abstract class Payload(
        val component: String,
        val version: String,
        val sip_id: String,
    )

    /**
     * SEND_PERIOD is in milliseconds, as postDelayed expects. TAG also names the worker thread.
     */
    companion object {
        private const val TAG = "StatisticsImpl"
        private const val SEND_PERIOD = 300_000L//5 минут
    }
}
