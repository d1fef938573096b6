/*
 * Feeds the onboarding RecyclerView six items: positions 0 to 4 are pages built from fixed
 * drawable and string resources, and the last is an empty placeholder. getItemViewType returns the
 * page layout id as the view type for pages and -1 for the placeholder, and onCreateViewHolder
 * chooses the holder class from that value. For example, with 6 items, position 5 fails 5 < 5 and
 * gets type -1.
 */
package com.pelmebex.talker.login.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R

internal class OnboardingAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // the last item is an empty placeholder, all others are onboarding pages
    override fun getItemViewType(position: Int): Int =
        if (position < itemCount - 1) R.layout.fragment_onboarding_item else -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any other view type, in practice -1, gets a bare View that fills the parent.
        return if (viewType == R.layout.fragment_onboarding_item) {
            OnboardingView(LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_onboarding_item, parent, false))
        } else {
            EmptyView(View(parent.context).also {
                it.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            })
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? OnboardingView)?.apply {
            when (position) {
                0 ->
                    bind(
                        R.drawable.onboarding_page_1,
                        R.string.onboarding_page_1_title,
                        R.string.onboarding_page_1_subtitle
                    )
                1 ->
                    bind(
                        R.drawable.onboarding_page_2,
                        R.string.onboarding_page_2_title,
                        R.string.onboarding_page_2_subtitle
                    )
                2 ->
                        bind(
                            R.drawable.onboarding_page_3,
                            R.string.onboarding_page_3_title,
                            R.string.onboarding_page_3_subtitle
                    )
                3 ->
                    bind(
                        R.drawable.onboarding_page_4,
                        R.string.onboarding_page_4_title,
                        R.string.onboarding_page_4_subtitle
                    )
                4 ->
                    bind(
                        R.drawable.onboarding_page_5,
                        R.string.onboarding_page_5_title,
                        R.string.onboarding_page_5_subtitle
                    )
            }
        }
    }

    /**
     * Must stay one more than the pages bound above; raising it adds positions that are neither
     * bound nor the placeholder.
     */
    override fun getItemCount(): Int = 6

    // placeholder without any content inside
    private class EmptyView(view: View) : RecyclerView.ViewHolder(view)
}
