/*
 * Runs a page-by-page onboarding on Huawei and MIUI devices, where each page asks for one
 * permission or one system setting. The activity picks a per-device list of page configs, drops
 * the pages whose isRequired returns false, and moves an index through the rest, swapping in each
 * page's fragment and reporting its show event. A page's onApply either starts a request through
 * the PageDelegate methods or moves to the next page. Results from onActivityResult2 and
 * onRequestPermissionsResult call onApply on the active page again after 300 ms, so a page keeps
 * launching requests until it has none left. Stepping past either end of the list finishes the
 * activity.
 */
package com.pelmebex.talker.settings.details.editors

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityExtraPermissionsOnboardingBinding
import ellevio.notifications.NotificationType
import ellevio.notifications.getNotificationCenter
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.singletons.PermissionUtils
import ellevio.singletons.Permissions
import ellevio.ui.elements.MaterialButton
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.ActivityWithResult
import ellevio.utils.ONCE_CLICK_SHORT_TIMEOUT
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.TAG
import ellevio.utils.addOnBackPressed
import ellevio.utils.allPermissionsGranted
import ellevio.utils.generateUniqueInt
import ellevio.utils.requirePermissions
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView
import java.util.Locale

class ExtraPermissionsOnboardingActivity : ActivityWithResult(), PageDelegate {

    companion object {
        /**
         * Huawei and MIUI devices open this onboarding; every other device gets
         * ExtraPermissionsActivity.show(context, true) instead.
         */
        fun show(context: Context) {
            if (PermissionUtils.isDeviceHuawei || PermissionUtils.isDeviceMIUI) {
                context.startActivity(Intent(context, ExtraPermissionsOnboardingActivity::class.java))
            } else {
                ExtraPermissionsActivity.show(context, true)
            }
        }
    }

    private lateinit var binding: ActivityExtraPermissionsOnboardingBinding

    /**
     * Huawei page order, with positional arguments meaning showEvent, clickEvent and canSkip. Only
     * the first page is unskippable, because canSkip defaults to false. The autorun and background
     * pages report no events.
     */
    private val HUAWEI_MAP = arrayOf(
        FragmentConfig(fragment = PermissionFragment(),  Metrica.Events.PERMISSION_BOARD_1),
        FragmentConfig(fragment = OverlayFragment(),  Metrica.Events.PERMISSION_BOARD_3,  canSkip = true),
        FragmentConfig(fragment = BatteryFragment(),  Metrica.Events.PERMISSION_BOARD_2,  Metrica.Events.PERMISSION_BOARD_BATTERY,  true),
        FragmentConfig(fragment = AutorunFragment(),  canSkip = true),
        FragmentConfig(fragment = BackgroundFragment(),  canSkip = true)
    )

    /**
     * MIUI page order: eight pages, each with a show and a click event. As on Huawei, only the
     * runtime-permission page cannot be skipped.
     */
    private val XIAOMI_MAP = arrayOf(
        FragmentConfig(fragment = PermissionFragment(),  Metrica.Events.ONBOARDING_XIAOMI_SHOWN_MAIN,  Metrica.Events.ONBOARDING_XIAOMI_SHOWN_MAIN_CLICK),
        FragmentConfig(fragment = OverlayFragment(),  Metrica.Events.ONBOARDING_XIAOMI_SHOWN_ONTOP,  Metrica.Events.ONBOARDING_XIAOMI_SHOWN_ONTOP_CLICK,  canSkip = true),
        FragmentConfig(fragment = BatteryFragment(),  Metrica.Events.ONBOARDING_XIAOMI_SHOWN_BATTERY,  Metrica.Events.ONBOARDING_XIAOMI_SHOWN_BATTERY_CLICK,  canSkip = true),
        FragmentConfig(fragment = AutorunFragment(),  Metrica.Events.ONBOARDING_XIAOMI_SHOWN_AUTORUN,  Metrica.Events.ONBOARDING_XIAOMI_SHOWN_AUTORUN_CLICK,  canSkip = true),
        FragmentConfig(fragment = CallNotificationChannelFragment(),  Metrica.Events.ONBOARDING_XIAOMI_SHOWN_CALL,  Metrica.Events.ONBOARDING_XIAOMI_SHOWN_CALL_CLICK,  canSkip = true),
        FragmentConfig(fragment = MIUIPermissionsFragment(),  Metrica.Events.ONBOARDING_XIAOMI_SHOWN_LOCK,  Metrica.Events.ONBOARDING_XIAOMI_SHOWN_LOCK_CLICK,  canSkip = true),
        FragmentConfig(fragment = BackgroundFragment(),  Metrica.Events.ONBOARDING_XIAOMI_SHOWN_BACKGROUND,  Metrica.Events.ONBOARDING_XIAOMI_SHOWN_BACKGROUND_CLICK,  canSkip = true),
        FragmentConfig(fragment = MIUIPinFragment(),  Metrica.Events.ONBOARDING_XIAOMI_SHOWN_PIN,  Metrica.Events.ONBOARDING_XIAOMI_SHOWN_PIN_CLICK,  canSkip = true)
    )

    /**
     * Built on first access, which is the selectNextFragment call in onCreate. A device that is
     * neither MIUI nor Huawei falls back to the Huawei list. isRequired is asked only this once,
     * so a page stays in the list even if its permission is granted later. Example: with all four
     * runtime permissions already granted, the Huawei list shrinks from 5 pages to 4 and starts at
     * the overlay page.
     */
    private val boards by lazy {
        val map = when {
            PermissionUtils.isDeviceMIUI -> XIAOMI_MAP
            PermissionUtils.isDeviceHuawei -> HUAWEI_MAP
            else -> HUAWEI_MAP
        }

        map.filter { it.fragment.isRequired(this) }
    }

    /**
     * Starts at -1, so the first forward step in onCreate lands on index 0.
     */
    private var activeIndex = -1
    /**
     * Any index outside the list gives null, and selectNextFragment treats that as the end of the
     * flow. Example: with 4 boards, an index of -1 or 4 yields null.
     */
    private val activeConfig: FragmentConfig?
        get() {
            return if (activeIndex < 0 || activeIndex >= boards.size) {
                null
            } else {
                boards[activeIndex]
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityExtraPermissionsOnboardingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        adjustActivityInsets(StatusStyle.light, null, binding.root, binding.root)

        // Back steps one page backwards. From the first page the index becomes -1, so the activity
        // finishes.
        addOnBackPressed {
            selectNextFragment(false)
        }

        // Skipping shares the global last-view and last-click pair with the page buttons. A tap on
        // any other guarded view therefore resets the repeat check for skip.
        binding.skip.setOnClickListener { view ->
            // ignore repeated taps on the same view within the short timeout
            val identityHashCode = System.identityHashCode(view)
            if (setOnClickOnceListener_lastView == identityHashCode &&
                SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_SHORT_TIMEOUT) {
                return@setOnClickListener
            }
            setOnClickOnceListener_lastView = identityHashCode
            setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
            selectNextFragment()
        }

        // Shows the first page. If every page was filtered out, activeConfig is null and the
        // activity finishes at once.
        selectNextFragment()
    }

    /**
     * Only the request code is checked; resultCode and data are ignored. The active page's onApply
     * therefore runs whether or not the user changed anything, so the page moves on to its next
     * intent or to the next page. The config is read again inside the runnable, so the page active
     * after the 300 ms delay is the one that gets onApply.
     */
    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        val requestId = activeConfig?.fragment?.requestId ?: return
        if (requestCode == requestId) {
            binding.skip.postDelayed({
                activeConfig?.fragment?.onApply()
            }, 300L)
        }
    }

    /**
     * Same matching as onActivityResult2, but for runtime permission requests. For
     * PermissionFragment this second onApply advances, whatever was granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val requestId = activeConfig?.fragment?.requestId ?: return
        if (requestCode == requestId) {
            binding.skip.postDelayed({
                activeConfig?.fragment?.onApply()
            }, 300L)
        }
    }

    /**
     * Fragments call this from onResume without an argument, so the default direction comes from
     * PageDelegate. The step is posted on the skip view's queue 300 ms later.
     */
    override fun selectNextFragmentDelayed(forward: Boolean) {
        binding.skip.postDelayed({
            selectNextFragment(forward)
        }, 300L)
    }

    /**
     * Moves the index first and then either finishes the activity, when it runs out of range, or
     * shows the page at the new index.
     */
    override fun selectNextFragment(forward: Boolean) {
        if (forward) {
            activeIndex++
        } else {
            activeIndex--
        }

        val config = activeConfig
        if (config == null) {
            finish()
            return
        }

        // The click event is copied onto the fragment each time the page is shown, so its button
        // can report it when tapped.
        config.fragment.clickEvent = config.clickEvent

        val transaction = supportFragmentManager.beginTransaction()
        // Forward steps slide the new page in from the right, backward steps from the left. The
        // pop animations only play when the back stack is popped, and this transaction is not
        // added to it.
        if (forward) {
            transaction.setCustomAnimations(R.anim.right_slide_in, R.anim.left_slide_out, R.anim.left_slide_in, R.anim.right_slide_out)
        } else {
            transaction.setCustomAnimations(R.anim.left_slide_in, R.anim.right_slide_out, R.anim.left_slide_in, R.anim.right_slide_out)
        }
        // The same fragment instance from the config array is reused when a page is revisited. Its
        // onAttach runs again and resets its per-visit state, such as show flags and intent lists.
        transaction
            .replace(R.id.onboarding, config.fragment)
            .commit()
        // The skip button is shown only on pages whose config has canSkip set, so it is hidden on
        // the first page.
        binding.skip.visibility = if (config.canSkip) View.VISIBLE else View.GONE

        // The show event is reported on every display, including when the user returns to a page
        // by going back.
        if (config.showEvent != null) {
            Metrica.reportEvent(config.showEvent)
        }
    }

    /**
     * Launches the intent only if some activity resolves it. If nothing resolves, or resolving or
     * starting throws, the error is logged and the active page's onApply runs after 300 ms. The
     * page then tries its next intent or advances instead of waiting for a result that never
     * comes.
     */
    override fun startPermissionIntent(requestCode: Int, intent: Intent) {
        try {
            if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                startActivityForResult2(intent, requestCode)
                return
            }
        } catch (e: Throwable) {
            Log.eP(TAG, "#startPermissionIntent ($intent)", e)
        }
        binding.skip.postDelayed({
            activeConfig?.fragment?.onApply()
        }, 300L)
    }

    /**
     * The first tap opens the system notification settings for the incoming-call type and clears
     * show. When the user comes back, onResume sees show false and schedules the next page. A
     * second tap before leaving advances directly.
     */
    class CallNotificationChannelFragment : OnboardingFragment() {
        override val imageResId: Int = R.drawable.onboarding_honor3

        override val titleResId: Int = R.string.extra_permission_onboarding_calls_title

        override val hintResId: Int = R.string.extra_permission_onboarding_calls_hint

        override val buttonResId: Int = R.string.extra_permission_onboarding_allow

        private var show = true

        /**
         * Resetting show here means a page the user returns to asks again instead of advancing.
         */
        override fun onAttach(context: Context) {
            super.onAttach(context)

            show = true
        }

        /**
         * onResume also runs on the first display, when show is still true, so nothing happens
         * then.
         */
        override fun onResume() {
            super.onResume()

            if (!show) {
                (activity as PageDelegate).selectNextFragmentDelayed()
            }
        }

        override fun onApply() {
            val activity = activity ?: return

            if (show) {
                show = false

                getNotificationCenter().openSystemSettings(NotificationType.N01_INCOMING_CALL)
            } else {
                (activity as PageDelegate).selectNextFragment()
            }
        }
    }

    /**
     * Each onApply pops one collected intent and launches it, and the returning result calls
     * onApply again. Example: with two intents, the first two calls launch them and the third call
     * advances.
     */
    class AutorunFragment : OnboardingFragment() {
        override val imageResId: Int = R.drawable.onboarding_honor4

        override val titleResId: Int = R.string.extra_permission_onboarding_autorun_title

        override val hintResId: Int = if (PermissionUtils.isDeviceMIUI) {
            R.string.extra_permission_autorun_description
        } else {
            R.string.extra_permission_onboarding_autorun_huawei_hint
        }

        override val buttonResId: Int = R.string.extra_permission_onboarding_allow

        private var actionIntents = mutableListOf<Intent>()

        override fun onAttach(context: Context) {
            super.onAttach(context)

            // Keeps only the entries whose Boolean value is true, preserving the map's iteration
            // order.
            actionIntents = PermissionUtils.getAutostartIntents()
                .filter { it.value }
                .map { it.key }
                .toMutableList()
        }

        override fun onApply() {
            val activity = activity ?: return
            val intent = actionIntents.removeFirstOrNull()
            if (intent == null) {
                (activity as PageDelegate).selectNextFragment()
            } else {
                (activity as PageDelegate).startPermissionIntent(requestId, intent)
            }
        }
    }

    class BatteryFragment : OnboardingFragment() {
        override val imageResId: Int = R.drawable.onboarding_honor2

        override val titleResId: Int = R.string.extra_permission_onboarding_battery_title

        override val hintResId: Int = if (PermissionUtils.isDeviceMIUI) {
            R.string.extra_permission_battery_description
        } else {
            R.string.extra_permission_onboarding_battery_huawei_hint
        }

        override val buttonResId: Int = R.string.extra_permission_onboarding_disable

        private var actionIntents = mutableListOf<Intent>()

        override fun onAttach(context: Context) {
            super.onAttach(context)

            // Same selection as the autorun page, except that on MIUI the battery saver settings
            // intent is also dropped.
            actionIntents = PermissionUtils.getBatteryOptimizationIntents(false)
                .filter {
                    if (PermissionUtils.isDeviceMIUI) {
                        it.value && it.key.action != Settings.ACTION_BATTERY_SAVER_SETTINGS
                    }
                    else {
                        it.value
                    }
                }
                .map { it.key }
                .toMutableList()
        }

        override fun onApply() {
            val activity = activity ?: return
            val intent = actionIntents.removeFirstOrNull()
            if (intent == null) {
                (activity as PageDelegate).selectNextFragment()
            } else {
                (activity as PageDelegate).startPermissionIntent(requestId, intent)
            }
        }
    }

    /**
     * The first tap launches a MIUI-specific settings action through startPermissionIntent. If no
     * activity resolves it, the following onApply finds show false and advances. After a real
     * launch, returning to the page makes onResume schedule the next page.
     */
    class MIUIPinFragment : OnboardingFragment() {
        override val imageResId: Int = R.drawable.onboarding_honor9

        override val titleResId: Int = R.string.extra_permission_onboarding_pin_title

        override val hintResId: Int = R.string.extra_permission_onboarding_pin_hint

        override val buttonResId: Int = R.string.extra_permission_onboarding_understandably

        private var show = true

        override fun onAttach(context: Context) {
            super.onAttach(context)

            show = true
        }

        override fun onResume() {
            super.onResume()

            if (!show) {
                (activity as PageDelegate).selectNextFragmentDelayed()
            }
        }

        override fun onApply() {
            val activity = activity ?: return

            if (show) {
                show = false

                @SuppressLint("InlinedApi")
                val intent = Intent("miui.intent.action.OPTIMIZE_MANAGE_SETTINGS")
                (activity as PageDelegate).startPermissionIntent(requestId, intent)
            } else {
                (activity as PageDelegate).selectNextFragment()
            }
        }
    }

    /**
     * The first tap opens the app's permission screen through PermissionUtils. Returning to the
     * page makes onResume schedule the next page.
     */
    class MIUIPermissionsFragment : OnboardingFragment() {
        override val imageResId: Int = R.drawable.onboarding_honor6

        override val titleResId: Int = R.string.extra_permission_onboarding_lock_screen_title

        override val hintResId: Int = R.string.extra_permission_onboarding_lock_screen_miui_hint

        override val buttonResId: Int = R.string.extra_permission_onboarding_allow

        private var show = true

        override fun onAttach(context: Context) {
            super.onAttach(context)

            show = true
        }

        override fun onResume() {
            super.onResume()

            if (!show) {
                (activity as PageDelegate).selectNextFragmentDelayed()
            }
        }

        override fun onApply() {
            val activity = activity ?: return

            if (show) {
                show = false

                PermissionUtils.showAppPermissions(activity)
            } else {
                (activity as PageDelegate).selectNextFragment()
            }
        }
    }

    class PermissionFragment : OnboardingFragment() {
        override val imageResId: Int =  R.drawable.onboarding_honor1

        override val titleResId: Int = R.string.extra_permission_onboarding_permission_title

        override val hintResId: Int = R.string.extra_permission_onboarding_permission_hint

        override val buttonResId: Int = R.string.extra_permission_onboarding_understandably

        /**
         * These are the runtime permissions requested together in one request.
         */
        private val permissions = listOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CAMERA
        )

        private var show = true

        override fun onAttach(context: Context) {
            super.onAttach(context)

            show = true
        }

        /**
         * The only override of isRequired in this file: the page is left out of boards once all
         * four permissions are granted.
         */
        override fun isRequired(activity: Activity): Boolean {
            return !activity.allPermissionsGranted(permissions)
        }

        /**
         * The first tap requests the permissions under this page's requestId. The result callback
         * then calls onApply with show false, which advances.
         */
        override fun onApply() {
            val activity = activity ?: return

            if (show) {
                show = false
                activity.requirePermissions(permissions, requestId)
            } else {
                (activity as PageDelegate).selectNextFragment()
            }
        }
    }

    /**
     * Works like the autorun page, but its intents come from the background-processing list.
     */
    class BackgroundFragment : OnboardingFragment() {
        override val imageResId: Int =  R.drawable.onboarding_honor7

        override val titleResId: Int = R.string.extra_permission_background_title

        override val hintResId: Int = if (PermissionUtils.isDeviceMIUI) {
            R.string.extra_permission_onboarding_background_miui_hint
        } else {
            R.string.extra_permission_onboarding_background_huawei_hint
        }

        override val buttonResId: Int = R.string.extra_permission_onboarding_allow

        private var actionIntents = mutableListOf<Intent>()

        override fun onAttach(context: Context) {
            super.onAttach(context)

            actionIntents = PermissionUtils.getBackgroundProcessingIntents()
                .filter { it.value }
                .map { it.key }
                .toMutableList()
        }

        override fun onApply() {
            val activity = activity ?: return
            val intent = actionIntents.removeFirstOrNull()
            if (intent == null) {
                (activity as PageDelegate).selectNextFragment()
            } else {
                (activity as PageDelegate).startPermissionIntent(requestId, intent)
            }
        }
    }

    /**
     * Handles up to two settings screens in turn, each reached on a separate onApply call.
     */
    class OverlayFragment : OnboardingFragment() {
        override val imageResId: Int = R.drawable.onboarding_honor5

        override val titleResId: Int = R.string.extra_permission_onboarding_overlay_title

        override val hintResId: Int = R.string.extra_permission_onboarding_overlay_hint

        override val buttonResId: Int = R.string.extra_permission_onboarding_allow

        private var shouldAskForOverlay = true
        private var shouldAskForFullScreen = true

        override fun onAttach(context: Context) {
            super.onAttach(context)

            // The overlay screen is asked for only when the API level is above P (28) and the app
            // cannot yet draw overlays. Full screen is asked for whenever
            // Permissions.hasFullScreenIntent reports false.
            shouldAskForOverlay = Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !Settings.canDrawOverlays(context)
            shouldAskForFullScreen = !Permissions.hasFullScreenIntent(context)
        }

        /**
         * Each call handles the first step still pending. Example: with both pending, call one
         * opens the overlay screen, its result triggers call two for full screen, and call three
         * advances. With neither pending, the first call advances at once.
         */
        override fun onApply() {
            val activity = activity ?: return

            if (shouldAskForOverlay) {
                shouldAskForOverlay = false

                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${requireContext().packageName}"))
                (activity as PageDelegate).startPermissionIntent(requestId, intent)
            } else if (shouldAskForFullScreen) {
                shouldAskForFullScreen = false

                @SuppressLint("InlinedApi")
                val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${requireContext().packageName}"))
                (activity as PageDelegate).startPermissionIntent(requestId, intent)
            } else {
                (activity as PageDelegate).selectNextFragment()
            }
        }
    }

    /**
     * Links a page fragment to its analytics events and its skip visibility. By default a page has
     * no events and cannot be skipped.
     */
    class FragmentConfig(
        val fragment: OnboardingFragment,
        val showEvent: Metrica.Events? = null,
        val clickEvent: Metrica.Events? = null,
        val canSkip: Boolean = false
    )
        
    /**
     * Base for every page. It inflates one shared layout, fills it from the subclass's resource
     * ids, and routes button taps to onApply.
     */
    abstract class OnboardingFragment : Fragment() {

        abstract val imageResId: Int

        abstract val titleResId: Int

        abstract val hintResId: Int

        abstract val buttonResId: Int

        /**
         * By default a page is always kept in the page list.
         */
        open fun isRequired(activity: Activity): Boolean {
            return true
        }

        /**
         * Generated once per fragment instance at construction. The activity compares incoming
         * request codes with the active page's id.
         */
        val requestId = generateUniqueInt()

        /**
         * Set by the activity just before the page is shown. It is reported after onApply on each
         * accepted tap.
         */
        var clickEvent: Metrica.Events? = null

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.fragment_extra_permissions_onboarding_item, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            val image: ImageView = view.findViewById(R.id.image)
            val title: TextView = view.findViewById(R.id.title)
            val hint: TextView = view.findViewById(R.id.hint)
            val button: MaterialButton = view.findViewById(R.id.button)

            image.setImageResource(imageResId)
            title.setText(titleResId)
            hint.setText(hintResId)
            // The label is upper-cased using the device's default locale.
            button.text = view.context.getString(buttonResId).uppercase(Locale.getDefault())
            button.setOnClickListener { clicked ->
                // ignore repeated taps on the same view within the timeout
                val identityHashCode = System.identityHashCode(clicked)
                if (setOnClickOnceListener_lastView != identityHashCode ||
                    SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked >= ONCE_CLICK_TIMEOUT) {
                    setOnClickOnceListener_lastView = identityHashCode
                    setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                    // The button stays disabled until the view is created again, for example when
                    // the page is shown again. Later steps of a page run from result callbacks
                    // rather than from taps.
                    button.isEnabled = false
                    onApply()

                    clickEvent?.let { Metrica.reportEvent(it) }
                }
            }
        }

        /**
         * Each implementation must either start a request through PageDelegate, whose result leads
         * to another onApply call, or advance to the next page.
         */
        abstract fun onApply()
    }
}
