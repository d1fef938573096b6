/*
 * Holds one onboarding row whose layout switches between two modes: a page shows an image with a
 * title and subtitle, while the root shows the proceed button and tabs.
 */
package com.pelmebex.talker.login

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.pelmebex.talker.R

internal class OnboardingView(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Each lookup uses !!, so a layout missing any of these ids fails when the holder is built
     * rather than when it is bound.
     */
    val imageView = view.findViewById<ImageView>(R.id.imageView)!!
    val titleView = view.findViewById<TextView>(R.id.titleView)!!
    val subtitleView = view.findViewById<TextView>(R.id.subtitleView)!!
    val proceedButton = view.findViewById<View>(R.id.proceedButton)!!
    val tabsView = view.findViewById<TabLayout>(R.id.tabsView)!!

    fun bind(imageRes: Int, titleRes: Int, subtitleRes: Int) {
        // Page mode is set first, so a holder reused from the root row shows its image and texts
        // again.
        configure(true)
        imageView.setImageResource(imageRes)
        titleView.setText(titleRes)
        subtitleView.setText(subtitleRes)
    }

    fun bindAsRoot() = configure(false)

    // A page shows image and texts; the root shows the proceed button and tabs instead
    private fun configure(asPage: Boolean) {
        // INVISIBLE rather than GONE keeps every child's space, so the row's size stays the same
        // in both modes.
        imageView.visibility = if (asPage) View.VISIBLE else View.INVISIBLE
        titleView.visibility = if (asPage) View.VISIBLE else View.INVISIBLE
        subtitleView.visibility = if (asPage) View.VISIBLE else View.INVISIBLE
        proceedButton.visibility = if (asPage) View.INVISIBLE else View.VISIBLE
        tabsView.visibility = if (asPage) View.INVISIBLE else View.VISIBLE
    }
}
