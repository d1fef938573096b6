/*
 * Supplies the onboarding pager with five illustrated pages followed by one blank placeholder
 * page. getItemViewType gives positions 0..4 the onboarding item layout id as their view type and
 * gives the last position -1. onCreateViewHolder uses that id both as the type tag and as the
 * layout to inflate, and builds a bare full-size view for any other type. onBindViewHolder binds
 * each OnboardingView holder to its page's image, title and subtitle by position.
 */
package com.pelmebex.talker.login

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R

internal class OnboardingAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == R.layout.fragment_onboarding_item) {
            OnboardingView(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
        } else {
            // -1 is MATCH_PARENT in both dimensions, so the placeholder fills the whole page and
            // the pager can scroll onto it.
            EmptyView(View(parent.context).apply { layoutParams = ViewGroup.LayoutParams(-1, -1) })
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With 6 items, positions 0..4 get the layout id and position 5 gets -1, which selects the
        // placeholder view.
        return if (position < itemCount - 1) R.layout.fragment_onboarding_item else -1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? OnboardingView)?.apply {
            when (position) {
                0 -> bind(
                    R.drawable.onboarding_page_1,
                    R.string.onboarding_page_1_title,
                    R.string.onboarding_page_1_subtitle
                )
                1 -> bind(
                    R.drawable.onboarding_page_2,
                    R.string.onboarding_page_2_title,
                    R.string.onboarding_page_2_subtitle
                )
                2 -> bind(
                    R.drawable.onboarding_page_3,
                    R.string.onboarding_page_3_title,
                    R.string.onboarding_page_3_subtitle
                )
                3 -> bind(
                    R.drawable.onboarding_page_4,
                    R.string.onboarding_page_4_title,
                    R.string.onboarding_page_4_subtitle
                )
                4 -> bind(
                    R.drawable.onboarding_page_5,
                    R.string.onboarding_page_5_title,
                    R.string.onboarding_page_5_subtitle
                )
            }
        }
    }

    /**
     * Raising this count adds positions that the when in onBindViewHolder leaves unbound.
     * OnboardingActivity also derives its last-page and tab logic from this count.
     */
    override fun getItemCount(): Int = 6 // last item is placeholder

    private class EmptyView(v: View) : RecyclerView.ViewHolder(v)
}
