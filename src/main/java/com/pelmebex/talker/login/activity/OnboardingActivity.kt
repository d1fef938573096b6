/*
 * Shows a paged onboarding screen before login, unless a stored flag says it has already been
 * dismissed for good. Each page reports an analytics event when selected. The final page carries
 * no content of its own and works as a swipe-to-exit transition: the overlay and the skip button
 * fade out, and settling onto that page exits the screen. Exiting stores a VIEW or SKIP result in
 * preferences, which getStatsResult reads only once, then finishes and opens LoginActivity. A
 * video-conference link passed as an extra opens a UseLinkDialog, which replaces any dialog
 * already showing.
 */
package com.pelmebex.talker.login.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayoutMediator
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityOnboardingBinding
import com.pelmebex.talker.login.OnboardingAdapter
import com.pelmebex.talker.login.OnboardingView
import com.pelmebex.talker.main.details.videocalls.UseLinkDialog

import ellevio.config.SharedPreferenceNames
import ellevio.messenger.Statistics
import ellevio.singletons.Metrica
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.addOnBackPressed
import ellevio.utils.isTablet
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.showWhenResumed

class OnboardingActivity : AppCompatActivity() {
    companion object {
        private val PREFERENCES_NAME = SharedPreferenceNames.Onboarding.value
        private const val PREFERENCES_ONBOARDING_DONT_SHOW = "onb"
        private const val PREFERENCES_ONBOARDING_STAT_RESULT = "onb_stat"
        private const val VIDEOCONF_URI = "param2"

        /**
         * Returns false without starting anything once dontShowAnymore has stored the flag.
         * Otherwise it starts the screen with no transition animation and returns true.
         */
        fun show(context: Activity): Boolean {
            if (App.instance.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(
                    PREFERENCES_ONBOARDING_DONT_SHOW,
                    false
                )
            ) {
                return false
            }

            context.startActivity(
                Intent(
                    context,
                    OnboardingActivity::class.java
                )
            )
            context.overridePendingTransition(0, 0)

            return true
        }

        /**
         * NEW_TASK allows a non-activity context to start the screen. SINGLE_TOP delivers the link
         * to onNewIntent when this activity is already on top.
         */
        fun startConference(context: Context, videoConferenceUri: String) {
            val intent = Intent(context, OnboardingActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            intent.putExtra(VIDEOCONF_URI, videoConferenceUri)
            context.startActivity(intent)
        }

        fun dontShowAnymore() {
            App.instance.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(PREFERENCES_ONBOARDING_DONT_SHOW, true).apply()
        }

        private fun setStatsResult(type: Statistics.Onboarding) {
            App.instance.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(PREFERENCES_ONBOARDING_STAT_RESULT, type.value).apply()
        }

        /**
         * Consumes the stored result: the first read removes it, so later calls return null until
         * skip stores a new one. A stored string that matches no enum value also yields null.
         */
        fun getStatsResult(): Statistics.Onboarding? {
            val prefs = App.instance.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            val result = prefs.getString(PREFERENCES_ONBOARDING_STAT_RESULT, null)
            if (result != null) {
                prefs
                    .edit().remove(PREFERENCES_ONBOARDING_STAT_RESULT)
                    .apply()

                for (r in Statistics.Onboarding.values()) {
                    if (r.value == result) {
                        return r
                    }
                }
            }
            return null
        }
    }

    lateinit var binding: ActivityOnboardingBinding
    /**
     * Makes sure the exit in skip(type) runs only once, even if both the button and the swipe
     * trigger it. It is cleared on every resume.
     */
    private var skipped = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!isTablet(this)) requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT // Блокируем горизонтальную ориентвцию для смартфонов

        binding = ActivityOnboardingBinding.inflate(layoutInflater)

        setContentView(binding.root)
        adjustActivityInsets(
            StatusStyle.light,
            horizontalBound = binding.root,
            topBound = binding.onboardingView.root,
            bottomBound = binding.onboardingView.root,
        )

        addOnBackPressed {
            backPressed()
        }

        configure()

        val videoConferenceUri = intent?.getStringExtra(VIDEOCONF_URI)
        if (videoConferenceUri != null) {
            intent?.removeExtra(VIDEOCONF_URI)
            // Any dialog already shown under the same tag is dismissed first, so only the newest
            // link's dialog remains.
            val existing =
                supportFragmentManager.findFragmentByTag(UseLinkDialog::class.java.name) as? UseLinkDialog
            existing?.let {
                it.dismiss()
            }

            val f = UseLinkDialog().withUrl(videoConferenceUri)
            f.showWhenResumed(this.lifecycle, supportFragmentManager, f.javaClass.name)
        }
    }

    override fun onResume() {
        super.onResume()

        skipped = false
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val videoConferenceUri = intent.getStringExtra(VIDEOCONF_URI) ?: return
        intent.removeExtra(VIDEOCONF_URI)
        (supportFragmentManager.findFragmentByTag(UseLinkDialog::class.java.name) as? UseLinkDialog)?.dismiss()
        val f = UseLinkDialog().withUrl(videoConferenceUri)
        f.showWhenResumed(this.lifecycle, supportFragmentManager, f.javaClass.name)
    }

    private fun backPressed() {
        // Page 0 gives -1, which closes the screen; any later page steps back one page.
        when (val p = binding.pagerView.currentItem - 1) {
            -1 -> finish()
            else -> binding.pagerView.currentItem = p
        }
    }

    private fun configure() {
        val item = OnboardingView(findViewById<View>(R.id.onboardingView))
        item.bindAsRoot()

        item.proceedButton.setOnClickListener {
            proceed()
        }

        binding.skipButton.setOnClickOnceListener {
            skip()
        }

        val ad = OnboardingAdapter()
        binding.pagerView.apply {
            adapter = ad

            this.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                // Holds the latest scroll state so onPageScrolled can tell a released, settling
                // swipe from a drag.
                var state = ViewPager2.SCROLL_STATE_IDLE
                val events = listOf(
                    Metrica.Events.ONBOARDING_SHOWN_1,
                    Metrica.Events.ONBOARDING_SHOWN_2,
                    Metrica.Events.ONBOARDING_SHOWN_3,
                    Metrica.Events.ONBOARDING_SHOWN_4,
                    Metrica.Events.ONBOARDING_SHOWN_5
                )

                override fun onPageScrollStateChanged(state: Int) {
                    this.state = state
                }

                override fun onPageSelected(position: Int) {
                    // Only the first five positions have events; later pages are not reported.
                    if (position >= 0 && position < events.size) {
                        Metrica.reportEvent(events[position])
                    }
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    // Applies only to the last two positions. With 5 items that means positions 3
                    // and 4: on position 3 the alpha is 1 at offset 0, 0.5 at offset 0.25 and 0 at
                    // offset 0.5; on position 4 it stays 0.
                    if (position >= ad.itemCount - 2) {
                        val v = if (position == ad.itemCount - 1) {
                            0f
                        } else {
                            1f - 2 * positionOffset
                        }

                        item.itemView.alpha = v
                        binding.skipButton.alpha = v

                        // When a released swipe is more than 0.4 of the way toward the last page
                        // and the pager already targets that page, the screen exits. skip() then
                        // sees next equal to itemCount and records VIEW.
                        if (this.state == ViewPager2.SCROLL_STATE_SETTLING && positionOffset > 0.4 &&
                            binding.pagerView.currentItem == ad.itemCount - 1
                        ) {
                            skip()
                        }
                    }
                }
            })
        }

        TabLayoutMediator(item.tabsView, binding.pagerView, TabLayoutMediator.TabConfigurationStrategy { tab, position ->
            // empty
        }).attach()

        // The final exit page gets no indicator dot.
        item.tabsView.removeTabAt(ad.itemCount - 1)

        // The dots do not react to taps, so pages change only by swiping, the proceed button or
        // back.
        for (v in item.tabsView.touchables) {
            v.isClickable = false
        }
    }

    private fun proceed() {
        // With 5 items the limit is 4: moving from page 2 to page 3 only scrolls, while moving
        // from page 3 to page 4 also exits with VIEW before the pager moves.
        val limit = (binding.pagerView.adapter?.itemCount ?: 0) - 1
        val next = binding.pagerView.currentItem + 1
        if (next >= limit) {
            skip()
        }

        binding.pagerView.currentItem = next
    }

    fun skip() {
        // With 5 items, pressing skip on pages 0 to 2 gives next below 4 and records SKIP. From
        // page 3 on, it records VIEW as if the user had read every page.
        val limit = (binding.pagerView.adapter?.itemCount ?: 0) - 1
        val next = binding.pagerView.currentItem + 1

        if (next >= limit) {
            skip(Statistics.Onboarding.VIEW)
        } else {
            skip(Statistics.Onboarding.SKIP)
        }
    }

    private fun skip(type: Statistics.Onboarding) {
        if (skipped) {
            return
        }

        skipped = true

        // The result is stored before finishing so that getStatsResult can pick it up later. The
        // custom animation is set after LoginActivity is started.
        setStatsResult(type)
        finish()
        LoginActivity.start(this)
        overridePendingTransition(R.anim.onboarding_enter_next, R.anim.onboarding_exit)
    }
}
