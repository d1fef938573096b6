/*
 * Picks one vendor-specific device profile when the object is first used, then builds maps of
 * settings screens where the user can allow autostart, background work and exemption from battery
 * optimization. Device detection reads the MIUI version properties first and falls back to the
 * manufacturer or brand string. Each map is keyed by Intent; its Boolean value is true for every
 * vendor screen, or the negation of hasPermission for an ExtraPermission check. The autostart map
 * and, by default, the battery map are reduced to the first entry that resolves to an activity,
 * and safeStartActivity launches an intent only if one resolves.
 */
package ellevio.singletons

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import com.pelmebex.talker.App
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Locale
import java.util.Properties

object PermissionUtils {

    private val TAG = "PermissionUtils"

    /**
     * Declared before device because MiuiDevice reads it during its construction. If build.prop
     * cannot be read, the error is logged and the Properties stay empty, so every lookup falls
     * back to getSystemProperty.
     */
    private val systemProperties = Properties().apply {
        try {
            FileInputStream(File(Environment.getRootDirectory(), "build.prop")).use { load(it) }
        } catch (e: Throwable) {
            Log.e(TAG, e.message)
        }
    }

    /**
     * Resolved once, at object initialization, so every later call sees the same profile. The
     * MiuiDevice is always constructed first, which runs getprop and builds its intent lists even
     * on devices that are not MIUI.
     */
    val device: Device = run {
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)
        val brand = Build.BRAND.lowercase(Locale.ROOT)
        MiuiDevice().run {
            // A MIUI version property wins over the manufacturer check, so a MIUI build is treated
            // as MIUI whatever its manufacturer string. For example, a manufacturer of "HUAWEI"
            // with no recognised MIUI version is lowercased to "huawei" and yields HuaweiDevice.
            if (this.miuiVersion != MiuiVersion.NONE) return@run this
            if (manufacturer == "samsung") return@run SamsungDevice()
            if (manufacturer == "huawei") return@run HuaweiDevice()
            if (manufacturer == "asus") return@run AsusDevice()
            if (manufacturer == "oppo") return@run OppoDevice()
            if (manufacturer == "vivo") return@run VivoDevice()
            if (manufacturer == "meizu") return@run MeizuDevice()
            if (manufacturer == "htc" || brand == "htc") return@run HtcDevice()
            if (manufacturer == "letv" || brand == "letv") return@run LetvDevice()
            return@run DefaultDevice()
        }
    }

    val isDeviceMIUI: Boolean = this.device is MiuiDevice

    val isDeviceHuawei: Boolean = this.device is HuaweiDevice

    /**
     * Null for any non-MIUI profile. For a MIUI profile it is never NONE, because device keeps the
     * MiuiDevice only when its version differs from NONE.
     */
    val miuiVersion: MiuiVersion? = when {
        this.device is MiuiDevice -> this.device.miuiVersion
        else -> null
    }

    /**
     * Read on every access, so App.instance must already be set whenever these helpers run,
     * including during object initialization.
     */
    private val context: Context
        get() = App.instance

    private val packageUri: Uri
        get() = Uri.fromParts("package", this.context.packageName, null)

    /**
     * Builds one explicit Intent per (package, class) pair, in array order. Only the component is
     * set, so resolving it depends solely on that activity being installed and exported.
     */
    private fun Array<Pair<String, String>>.toIntents(): List<Intent> {
        val result = ArrayList<Intent>(this.size)
        for (component in this) {
            result += Intent().apply {
                this.component = ComponentName(component.first, component.second)
            }
        }
        return result
    }

    /**
     * Any failure, such as a missing package, yields the literal "Unknown" instead of an
     * exception.
     */
    fun getApplicationName(): String {
        return try {
            val applicationInfo = this.context.packageManager.getApplicationInfo(this.context.applicationInfo.packageName, 0)
            this.context.packageManager.getApplicationLabel(applicationInfo).toString()
        } catch (e: Throwable) {
            "Unknown"
        }
    }

    /**
     * Returns true only when the intent is non-null, resolves to a default activity, and
     * startActivity does not throw. Any exception is logged and turned into false.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun safeStartActivity(activity: Activity, intent: Intent?): Boolean {
        try {
            if (intent != null && activity.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                activity.startActivity(intent)
                return true
            }
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to launch activity ($intent)", t)
        }
        return false
    }

    // Keeps only the first intent that resolves to an activity
    private fun Map<Intent, Boolean>.filterExists(): Map<Intent, Boolean> {
        val result = LinkedHashMap<Intent, Boolean>()
        // A resolve failure for one intent is logged and the loop moves on to the next candidate.
        // If no intent resolves, the result is an empty map.
        for ((key, enabled) in this) {
            try {
                if (this@PermissionUtils.context.packageManager.resolveActivity(key, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    result[key] = enabled
                    break
                }
            } catch (t: Throwable) {
                Log.e(TAG, "#hasIntentActivity ($key)", t)
            }
        }
        return result
    }

    /**
     * Runs the getprop shell command and keeps only the first line of its output. Any exec or read
     * failure returns null.
     */
    private fun getSystemProperty(propName: String): String? {
        return try {
            val p = Runtime.getRuntime().exec("getprop $propName")
            val line: String? = BufferedReader(InputStreamReader(p.inputStream), 1024).use { input -> input.readLine() }
            line
        } catch (ex: Throwable) {
            Log.e(TAG, "Unable to exec `getprop $propName`", ex)
            null
        }
    }

    /**
     * The result of safeStartActivity is ignored here, so a missing settings screen fails
     * silently.
     */
    fun showAppPermissions(activity: Activity) {
        safeStartActivity(
            activity, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = packageUri
                addCategory(Intent.CATEGORY_DEFAULT)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )
    }

    fun getAutostartIntents(): Map<Intent, Boolean> {
        val map = LinkedHashMap<Intent, Boolean>()
        // With a null list from the profile, nothing is added, so filterExists returns an empty
        // map.
        this.device.autostartIntents?.forEach { map[it] = true }
        return map.filterExists()
    }

    fun getBackgroundProcessingIntents(): Map<Intent, Boolean> {
        val map = LinkedHashMap<Intent, Boolean>()
        // Guarded by sdk because restrictBackgroundStatus needs API 24. The value is true when
        // restrictions still apply to the app.
        IgnoreBackgroundDataRestrictions().let {
            if (Build.VERSION.SDK_INT >= it.sdk) {
                map[it.intent] = !it.hasPermission
            }
        }
        // Unlike the other two getters, this result is not passed through filterExists. The caller
        // therefore receives every candidate, including ones that may not resolve.
        this.device.backgroundProcessingIntents?.forEach { map[it] = true }
        return map
    }

    /**
     * Insertion order sets priority for filterExists: the standard request-ignore intent first,
     * then the vendor screens, then battery saver settings. With filterExists set to false, the
     * caller gets all candidates that apply to the API level.
     */
    fun getBatteryOptimizationIntents(filterExists: Boolean = true): Map<Intent, Boolean> {
        val map = LinkedHashMap<Intent, Boolean>()
        IgnoreBatteryOptimizationPermission().let {
            if (Build.VERSION.SDK_INT >= it.sdk) {
                map[it.intent] = !it.hasPermission
            }
        }
        this.device.batteryOptimizationIntent?.forEach { map[it] = true }
        // BatterySaverPermission.hasPermission is the constant false. The inner check therefore
        // always passes, and on API 22 and up this entry is always added with value true.
        BatterySaverPermission().let {
            if (Build.VERSION.SDK_INT >= it.sdk) {
                if (!it.hasPermission) {
                    map[it.intent] = !it.hasPermission
                }
            }
        }
        return if (filterExists) map.filterExists() else map
    }

    /**
     * Only MIUI profiles produce a value other than NONE. Names from V10 through V19 all collapse
     * to V10Plus.
     */
    @Suppress("unused")
    enum class MiuiVersion {
        NONE,
        V5,
        V6,
        V7,
        V8,
        V9,
        V10Plus
    }

    /**
     * A null list means the vendor offers no screen of that kind; callers skip it with a safe
     * call.
     */
    interface Device {
        val autostartIntents: List<Intent>?
        val backgroundProcessingIntents: List<Intent>?
        val batteryOptimizationIntent: List<Intent>?
        val vendorUI: String?
    }

    interface ExtraPermission {
        /**
         * The minimum API level for hasPermission and intent. Callers compare SDK_INT against it
         * before touching either.
         */
        val sdk: Int
        val hasPermission: Boolean
        val intent: Intent
    }

    class IgnoreBatteryOptimizationPermission : ExtraPermission {
        private val ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS = "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"
        override val sdk: Int = Build.VERSION_CODES.M
        /**
         * Any exception is treated as not exempt, so the request intent is still offered.
         */
        override val hasPermission: Boolean
            get() = try {
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                val result = powerManager.isIgnoringBatteryOptimizations(context.packageName)
                Log.i(TAG, "isIgnoringBatteryOptimizations = $result")
                result
            } catch (t: Throwable) {
                Log.e(TAG, t.message)
                false
            }
        override val intent: Intent
            get() = Intent(ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri)
    }

    class IgnoreBackgroundDataRestrictions : ExtraPermission {
        private val ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS = "android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS"
        override val sdk: Int = Build.VERSION_CODES.N
        override val hasPermission: Boolean
            get() = try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val status = cm.restrictBackgroundStatus
                Log.i(TAG, "getRestrictBackgroundStatus = $status")
                // True when Data Saver is off for the device or the app is whitelisted;
                // RESTRICT_BACKGROUND_STATUS_ENABLED gives false.
                status == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED || status == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED
            } catch (t: Throwable) {
                Log.e(TAG, t.message)
                false
            }
        override val intent: Intent
            get() = Intent(ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, packageUri)
    }

    class BatterySaverPermission : ExtraPermission {
        override val sdk: Int = Build.VERSION_CODES.LOLLIPOP_MR1
        /**
         * Always false: nothing here checks battery saver state, so the settings screen is always
         * offered.
         */
        override val hasPermission: Boolean = false
        override val intent: Intent
            get() = Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)
    }

    class FloatingWindowPermission : ExtraPermission {
        override val sdk: Int = Build.VERSION_CODES.M
        /**
         * Computed on each read, so it reflects the current overlay grant.
         */
        override val hasPermission: Boolean
            get() = Settings.canDrawOverlays(context)
        override val intent: Intent
            get() = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri)
    }

    /**
     * All values are null. Each vendor subclass overrides only the lists it actually provides.
     */
    private open class DefaultDevice : Device {
        override val autostartIntents: List<Intent>? = null
        override val backgroundProcessingIntents: List<Intent>? = null
        override val batteryOptimizationIntent: List<Intent>? = null
        override val vendorUI: String? = null
    }

    private class MiuiDevice : DefaultDevice() {

        companion object {
            private const val KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code"
            private const val KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name"
        }

        /**
         * Assigned in init, which runs before the intent-list initializers below because of
         * declaration order.
         */
        val miuiVersion: MiuiVersion

        init {
            val verName = PermissionUtils.systemProperties.getProperty(KEY_MIUI_VERSION_CODE) ?: getSystemProperty(KEY_MIUI_VERSION_CODE)
            val verCode = PermissionUtils.systemProperties.getProperty(KEY_MIUI_VERSION_NAME) ?: getSystemProperty(KEY_MIUI_VERSION_NAME)
            // The value matched against V5 through V19 is the one read from
            // ro.miui.ui.version.name. A missing property or any other string gives NONE.
            val ver = when (verCode) {
                "V5" -> MiuiVersion.V5
                "V6" -> MiuiVersion.V6
                "V7" -> MiuiVersion.V7
                "V8" -> MiuiVersion.V8
                "V9" -> MiuiVersion.V9
                "V10", "V11", "V12", "V13", "V14", "V15", "V16", "V17", "V18", "V19" -> MiuiVersion.V10Plus
                else -> MiuiVersion.NONE
            }
            Log.i(TAG, "miui : $verCode, $verName > $ver")
            miuiVersion = ver
        }

        /**
         * Both entries are candidates, and filterExists keeps whichever resolves first. The extras
         * carry this app's package name and its label from getApplicationName.
         */
        override val autostartIntents: List<Intent> = listOf(
            Intent("miui.intent.action.OP_AUTO_START").addCategory(Intent.CATEGORY_DEFAULT).apply {
                putExtra("package_name", App.instance.packageName)
                putExtra("package_label", getApplicationName())
            },
            Intent().apply {
                component = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
            }
        )

        override val backgroundProcessingIntents: List<Intent> = listOf(
            Intent().apply {
                component = ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
                putExtra("package_name", App.instance.packageName)
                putExtra("package_label", getApplicationName())
            }
        )

        override val batteryOptimizationIntent: List<Intent> = listOf(
            Intent("com.miui.securitycenter.action.POWER_SETTINGS")
        )

        /**
         * Re-reads both properties on each access. Null if either is null or empty; otherwise, for
         * a name of "V12" and a code of "10", the result is "MIUI V12,10".
         */
        override val vendorUI: String?
            get() {
                val ver = PermissionUtils.systemProperties.getProperty(KEY_MIUI_VERSION_NAME) ?: getSystemProperty(KEY_MIUI_VERSION_NAME)
                val code = PermissionUtils.systemProperties.getProperty(KEY_MIUI_VERSION_CODE) ?: getSystemProperty(KEY_MIUI_VERSION_CODE)
                return if (ver.isNullOrEmpty() || code.isNullOrEmpty()) {
                    null
                } else {
                    "MIUI $ver,$code"
                }
            }
    }

    private class HuaweiDevice : DefaultDevice() {

        override val autostartIntents: List<Intent> = arrayOf(
            "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"
        ).toIntents()

        override val batteryOptimizationIntent: List<Intent> = arrayOf(
            "com.huawei.systemmanager" to "com.huawei.systemmanager.power.ui.HwPowerManagerActivity"
        ).toIntents()

        override val vendorUI: String?
            get() {
                try {
                    // Reaches the hidden SystemProperties.get(String) by reflection. Because the
                    // method is static, the receiver passed to invoke is not used.
                    val cls = Class.forName("android.os.SystemProperties")
                    val get = cls.getMethod("get", String::class.java)
                    val emuiVer = get.invoke(cls, "ro.build.version.emui") as String
                    val prefix = "EmotionUI_"
                    // Strips the "EmotionUI_" prefix when present, so "EmotionUI_10.1.0" becomes
                    // "EMUI 10.1.0". Any reflection or cast failure is swallowed and returns null.
                    return "EMUI " + if (emuiVer.startsWith(prefix)) emuiVer.substring(prefix.length, emuiVer.length) else emuiVer
                } catch (ignore: Exception) {
                }
                return null
            }
    }

    private class SamsungDevice : DefaultDevice() {

        override val autostartIntents: List<Intent> = arrayOf(
            "com.samsung.android.lool" to "com.samsung.android.sm.ui.battery.BatteryActivity"
        ).toIntents()

        /**
         * True only when the package manager reports one of the two Samsung Experience features,
         * and false for a null context.
         */
        private fun isSemAvailable(context: Context?): Boolean {
            return context != null &&
                    (context.packageManager.hasSystemFeature("com.samsung.feature.samsung_experience_mobile")
                            || context.packageManager.hasSystemFeature("com.samsung.feature.samsung_experience_mobile_lite"))
        }

        override val vendorUI: String?
            get() {
                try {
                    if (!isSemAvailable(App.instance)) return null
                    // SEM_PLATFORM_INT is read by reflection. If the field is absent, the
                    // exception is caught and null is returned.
                    val field = Build.VERSION::class.java.getDeclaredField("SEM_PLATFORM_INT")
                    // Worked example: a value of 110500 gives ver = 20500. Then 20500 / 10000 = 2
                    // and 20500 % 10000 / 100 = 5, which produces "OneUI 2.5". A value of 90000 or
                    // less returns null.
                    val ver = field.getInt(null) - 90000
                    if (ver <= 0) return null
                    return "OneUI " + ver / 10000 + "." + ver % 10000 / 100
                } catch (ignore: Exception) {
                }
                return null
            }
    }

    /**
     * Chosen when either the manufacturer or the brand is "htc".
     */
    private class HtcDevice : DefaultDevice() {

        override val autostartIntents: List<Intent> = arrayOf(
            "com.htc.pitroad" to "com.htc.pitroad.landingpage.activity.LandingPageActivity"
        ).toIntents()
    }

    /**
     * Two candidate screens; autostart filtering keeps the first one installed.
     */
    private class AsusDevice : DefaultDevice() {
        override val autostartIntents: List<Intent> = arrayOf(
            "com.asus.mobilemanager" to "com.asus.mobilemanager.MainActivity",
            "com.asus.mobilemanager" to "com.asus.mobilemanager.autostart.AutoStartActivity"
        ).toIntents()
    }

    /**
     * Candidates are listed in priority order across two vendor packages, and only the first that
     * resolves is kept.
     */
    private class VivoDevice : DefaultDevice() {
        override val autostartIntents: List<Intent> = arrayOf(
            "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
            "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
            "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
        ).toIntents()
    }

    /**
     * Three candidates across two packages, tried in this order.
     */
    private class OppoDevice : DefaultDevice() {
        override val autostartIntents: List<Intent> = arrayOf(
            "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
            "com.coloros.safecenter" to "com.coloros.safecenter.startupapp.StartupAppListActivity",
            "com.oppo.safe" to "com.oppo.safe.permission.startup.StartupAppListActivity"
        ).toIntents()
    }

    /**
     * This profile provides no autostart list, so getAutostartIntents returns an empty map here.
     */
    private class MeizuDevice : DefaultDevice() {
        override val batteryOptimizationIntent: List<Intent> = listOf(
            Intent().apply {
                component = ComponentName("com.meizu.battery", "com.meizu.battery.BatteryMainActivity")
            }
        )
    }

    /**
     * Chosen when either the manufacturer or the brand is "letv".
     */
    private class LetvDevice : DefaultDevice() {
        override val autostartIntents: List<Intent> = arrayOf(
            "com.letv.android.letvsafe" to "com.letv.android.letvsafe.AutobootManageActivity"
        ).toIntents()
    }
}
