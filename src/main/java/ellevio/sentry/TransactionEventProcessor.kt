/*
 * Enriches Sentry error events and transactions with Android device and OS contexts: both process
 * overloads pass through setCommons, which runs setDevice and then mergeOS. A device context is
 * built from Build fields, the app configuration and the system clocks, but only when the event
 * has none. The OS context is always replaced by the current Android one, and any OS already on
 * the event is kept under a derived key so it is not lost.
 */
package ellevio.sentry

import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import com.pelmebex.talker.App
import io.sentry.DateUtils
import io.sentry.EventProcessor
import io.sentry.Hint
import io.sentry.SentryBaseEvent
import io.sentry.SentryEvent
import io.sentry.protocol.Device
import io.sentry.protocol.OperatingSystem
import io.sentry.protocol.SentryTransaction
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import ellevio.singletons.Log
import ellevio.utils.getNameTag

class TransactionEventProcessor : EventProcessor {
    override fun process(event : SentryEvent, hint : Hint) : SentryEvent {
        setCommons(event)
        return event
    }

    override fun process(transaction : SentryTransaction, hint : Hint) : SentryTransaction {
        setCommons(transaction)

        return transaction
    }

    private fun setCommons(event : SentryBaseEvent) {
        setDevice(event)
        mergeOS(event)
    }

    private fun setDevice(event : SentryBaseEvent) {
        // An existing device context is left as is; only a missing one is built.
        if (event.contexts.device == null) {
            event.contexts.setDevice(getDevice())
        }
    }

    @Suppress("DEPRECATION")
    private fun mergeOS(event : SentryBaseEvent) {

        val prevOs = event.contexts.operatingSystem
        val currentOs = getOperatingSystem()

        event.contexts.setOperatingSystem(currentOs)

        // The OS the event carried before the replacement is moved to a second key rather than
        // dropped.
        if (prevOs != null) {
            // keep the previously reported OS under its own key
            val prevName = prevOs.name
            // The name is trimmed of spaces and control characters and lowercased, so " Linux "
            // becomes "os_linux"; a null or empty name falls back to "os_1".
            val key = if (!prevName.isNullOrEmpty()) "os_" + prevName.trim { it <= ' ' }.lowercase(Locale.ROOT) else "os_1"
            event.contexts[key] = prevOs
        }
    }

    private fun getOperatingSystem() : OperatingSystem {
        return OperatingSystem().apply {
            name = "Android"
            version = Build.VERSION.RELEASE
            build = Build.DISPLAY
        }
    }

    private fun getDevice() : Device = Device().apply {
        manufacturer = Build.MANUFACTURER
        brand = Build.BRAND
        family = getFamily()
        model = Build.MODEL
        modelId = Build.ID
        bootTime = getBootTime()
        timezone = getTimeZone()

        val locale = Locale.getDefault()
        if (this.locale == null) {
            // Locale.toString gives the language_COUNTRY form, such as "en_US".
            this.locale = locale.toString()
        }
    }

    /**
     * Calendar.getInstance uses the default time zone in both branches, so the first configured
     * locale changes only the calendar, not the zone returned.
     */
    private fun getTimeZone() : TimeZone {
        val localeList = App.resources.configuration.locales

        return if (!localeList.isEmpty) {
            val locale = localeList[0]
            val calendar = Calendar.getInstance(locale)
            calendar.timeZone
        } else {
            val calendar = Calendar.getInstance()
            calendar.timeZone
        }
    }

    private fun getBootTime() : Date? {
        return try {
            val currentTimeMillis = System.currentTimeMillis()
            val bootTimeMills : Long = SystemClock.elapsedRealtime()
            // Boot time is wall-clock time minus the time elapsed since boot: now 1,000,000 ms
            // with 400,000 ms elapsed gives 600,000 ms.
            val bootTime = currentTimeMillis - bootTimeMills
            DateUtils.getDateTime(bootTime)
        }
        catch (e : Throwable) {
            // On failure the error is logged and the device gets no boot time.
            Log.e(this::class.getNameTag(), e)
            null
        }
    }

    /**
     * Reads the user-visible device name from the global settings.
     */
    private fun getDeviceName() : String? {
        return Settings.Global.getString(App.instance.contentResolver, "device_name")
    }

    private fun getFamily() : String? {
        return try {
            // Takes the first space-separated word of the model, so "Pixel 7 Pro" gives "Pixel";
            // an empty model leaves an empty array, indexing it throws, and the catch returns
            // null.
            Build.MODEL.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()[0]
        }
        catch(e : Throwable) {
            null
        }
    }
}
