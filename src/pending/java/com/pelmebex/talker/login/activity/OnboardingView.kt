/*
 * Holds one onboarding item's views and switches them between two states: page content (image,
 * title, subtitle) or the proceed button with the tab strip. Both states use isInvisible, so every
 * view keeps its layout space and the item's size is the same in either state.
 */
package com.pelmebex.talker.login.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isInvisible
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.pelmebex.talker.R

internal class OnboardingView(view: View) : RecyclerView.ViewHolder(view) {
    val imageView: ImageView = view.findViewById(R.id.imageView)
    val titleView: TextView = view.findViewById(R.id.titleView)
    val subtitleView: TextView = view.findViewById(R.id.subtitleView)
    val proceedButton: View = view.findViewById(R.id.proceedButton)
    val tabsView: TabLayout = view.findViewById(R.id.tabsView)

    // only sets up visibility of the contained elements
    private fun configure(asPage: Boolean) {
        imageView.isInvisible = !asPage
        titleView.isInvisible = !asPage
        subtitleView.isInvisible = !asPage
        proceedButton.isInvisible = asPage
        tabsView.isInvisible = asPage
    }

    fun bindAsRoot() = configure(false)
    /**
     * Switches to page mode first and then loads the given image and text resources.
     */
    fun bind(imageRes: Int, titleRes: Int, subtitleRes: Int) {
        configure(true)
        imageView.setImageResource(imageRes)
        titleView.setText(titleRes)
        subtitleView.setText(subtitleRes)
    }
}
