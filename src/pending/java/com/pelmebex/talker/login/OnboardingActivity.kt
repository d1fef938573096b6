/*
 * Shows the onboarding pager once and then hands over to the login start screen. show() checks a
 * private preference flag and launches this activity only while the flag is unset;
 * dontShowAnymore() sets it. configure() connects the pager to OnboardingAdapter and attaches a
 * page indicator with one dot per real page. It also fades the overlay and the skip button as the
 * user drags toward the trailing placeholder. The proceed button, the skip button and a swipe onto
 * the placeholder all end in skip(), which the skipped flag limits to one run per resume.
 */
package com.pelmebex.talker.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayoutMediator
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityOnboardingBinding

import ellevio.config.SharedPreferenceNames
import ellevio.singletons.Metrica
import ellevio.utils.isTablet
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.setWindowStatusBarColor

class OnboardingActivity : AppCompatActivity() {

    private lateinit var binding: ActivityOnboardingBinding
    private var skipped = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!isTablet(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        binding = ActivityOnboardingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setWindowStatusBarColor(this, ContextCompat.getColor(this, R.color.colorStatusBar))
        configure()
    }

    override fun onResume() {
        super.onResume()
        // Re-arms skip() each time the activity returns to the foreground.
        skipped = false
    }

    override fun onBackPressed() {
        val currentIndex = binding.pagerView.currentItem
        // On any page after the first, back steps one page left; on the first page it falls
        // through to the default handling.
        if (currentIndex - 1 >= 0) {
            binding.pagerView.setCurrentItem(currentIndex - 1)
        } else {
            super.onBackPressed()
        }
    }

    private fun configure() {
        // The overlay holding the proceed button and tabs is looked up in the activity layout
        // rather than created by the adapter.
        val onboardingView = OnboardingView(findViewById(R.id.onboardingView)).also {
            it.bindAsRoot()
            it.proceedButton.setOnClickListener { proceed() }
        }
        binding.skipButton.setOnClickOnceListener { skip() }

        val adapter = OnboardingAdapter()

        with(binding.pagerView) {
            this.adapter = adapter
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                // Last scroll state seen by onPageScrollStateChanged, read in onPageScrolled so
                // the auto-skip reacts only while the pager is settling.
                var state = 0
                val events = listOf(
                    Metrica.Events.ONBOARDING_SHOWN_1,
                    Metrica.Events.ONBOARDING_SHOWN_2,
                    Metrica.Events.ONBOARDING_SHOWN_3,
                    Metrica.Events.ONBOARDING_SHOWN_4,
                    Metrica.Events.ONBOARDING_SHOWN_5,
                )

                override fun onPageScrollStateChanged(state: Int) {
                    this.state = state
                }

                override fun onPageSelected(position: Int) {
                    // The placeholder at index 5 falls outside the five events, so selecting it
                    // reports nothing.
                    if (position in events.indices) {
                        Metrica.reportEvent(events[position])
                    }
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    // Runs only for the last real page (4) and the placeholder (5). For example,
                    // dragging from page 4 with positionOffset 0.25 gives alpha 1 - 0.5 = 0.5,
                    // which reaches 0 at offset 0.5; on the placeholder the alpha is 0.
                    if (position >= adapter.itemCount - 2) {
                        val alpha = when (position) {
                            adapter.itemCount - 1 -> 0f
                            else -> 1 - 2 * positionOffset
                        }
                        onboardingView.itemView.alpha = alpha
                        binding.skipButton.alpha = alpha

                        // Auto-skips when a release is settling onto the placeholder and has
                        // passed 40% of the way there, so the user leaves before the blank page
                        // comes to rest.
                        if (this.state == ViewPager2.SCROLL_STATE_SETTLING && positionOffset > 0.4 &&
                            binding.pagerView.currentItem == adapter.itemCount - 1
                        ) {
                            skip()
                        }
                    }
                }
            })
        }
        TabLayoutMediator(onboardingView.tabsView, binding.pagerView) { _, _ -> }.attach()
        // The mediator creates a tab for each of the 6 items; removing the last one leaves dots
        // only for the real pages.
        onboardingView.tabsView.removeTabAt(adapter.itemCount - 1)
        // Tab views are made unclickable, so the dots only indicate position and cannot be used to
        // jump between pages.
        val disabledTabViews = onboardingView.tabsView.touchables
        for (disabledTabView in disabledTabViews) {
            disabledTabView.isClickable = false
        }
    }

    private fun proceed() {
        val lastPageIndex = (binding.pagerView.adapter?.itemCount ?: 0) - 1
        val nextPageIndex = binding.pagerView.currentItem + 1
        // With 6 items the last index is 5, so proceed on page 4 skips instead of moving to the
        // placeholder. With no adapter the index is -1, so every press skips.
        if (nextPageIndex >= lastPageIndex) {
            skip()
        } else {
            binding.pagerView.setCurrentItem(nextPageIndex)
        }
    }

    private fun skip() {
        if (skipped) return// double skip
        skipped = true
        // overridePendingTransition is called right after finish and start so the given animations
        // apply to this hand-over.
        finish()
        LoginStartActivity.start(this)
        overridePendingTransition(R.anim.onboarding_enter_next, R.anim.onboarding_exit)
    }

    companion object {
        private const val PREFERENCES_ONBOARDING_DONT_SHOW = "onb"
        private val PREFERENCES_NAME = SharedPreferenceNames.Onboarding.value

        /**
         * Returns true only when it launched onboarding; overridePendingTransition(0, 0) starts
         * the activity without an animation.
         */
        fun show(context: Activity): Boolean {
            val dontShowAnymore = App.instance.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getBoolean(PREFERENCES_ONBOARDING_DONT_SHOW, false)
            if (!dontShowAnymore) {
                context.startActivity(Intent(context, OnboardingActivity::class.java))
                context.overridePendingTransition(0, 0)
            }
            return !dontShowAnymore
        }

        fun dontShowAnymore() {
            // apply() writes asynchronously; once the flag is set, show() no longer launches this
            // activity.
            App.instance.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(PREFERENCES_ONBOARDING_DONT_SHOW, true)
                .apply()
        }
    }
}
