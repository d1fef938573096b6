/*
 * Builds the About settings page and its app-rating dialog. inflateSettings fills the given parent
 * through the ellevio DSL with a name and version row, a rate action, a company row, two browser
 * links and 8 dp separators between groups, then scrolls back to the top. The rate action passes
 * RateDialog to showWhenResumed together with the fragment lifecycle and the parent fragment
 * manager. Inside RateDialog, one field holds the star count. The star listener writes it and the
 * rate button reads it, so a star must be tapped before the button, which starts disabled, can
 * act.
 */
package com.pelmebex.talker.settings.details

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.pelmebex.talker.R

import ellevio.singletons.Clock
import ellevio.singletons.Metrica
import ellevio.ui.dsl.SeparatorOption
import ellevio.ui.dsl.action
import ellevio.ui.dsl.info
import ellevio.ui.dsl.invoke
import ellevio.ui.dsl.link
import ellevio.ui.dsl.separator
import ellevio.ui.elements.MaterialButton
import ellevio.ui.helpers.dip
import ellevio.utils.openUrlWithBrowser
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.showToast
import ellevio.utils.showWhenResumed

class AboutFragment : SettingsPage() {
    override val titleResId: Int = R.string.navigation_about

    override fun inflateSettings(parent: ViewGroup) {
        parent {
            val appTitle = "EXAMPLE MESSENGER"
            val appVersion = "1.0.10514"

            // Header row. dividerVisible is false here and on the rows below, so the separators
            // are the only breaks between groups.
            info {
                setTitle(appTitle)
                summary = appVersion
                dividerVisible = false
            }

            separator {
                type = SeparatorOption.Type.Middle
                // dip turns 8 dp into pixels for the current screen density.
                setThickness(context.dip(8))
            }

            action {
                titleResource = R.string.about_rate_app
                iconResource = R.drawable.settings_rate_star_item
                dividerVisible = false

                onClicked {
                    // The dialog class name is the tag that goes with the dialog to the fragment
                    // manager.
                    showWhenResumed(RateDialog(), lifecycle, parentFragmentManager, RateDialog::class.java.name)
                }
            }

            separator {
                type = SeparatorOption.Type.Middle
                setThickness(context.dip(8))
            }

            val year = Clock.localDate().year + 1900
            info {
                setTitle("ООО «Пример», $year")
                summaryResource = R.string.about_rights
                dividerVisible = false
            }

            link {
                titleResource = R.string.about_company
                dividerVisible = false
                onClicked {
                    // Uses the parent view's context, because the DSL block has no fragment
                    // context of its own.
                    openUrlWithBrowser(parent.context, "https://www.vendor.example/about/")
                }
            }

            link {
                titleResource = R.string.about_user_agreement
                dividerVisible = false
                onClicked {
                    openUrlWithBrowser(parent.context, "https://www.vendor.example/agreement/")
                }
            }

            separator {
                type = SeparatorOption.Type.Last
                setThickness(context.dip(8))
            }

            // Runs after every row is added, so the page is shown from its top. A root view that
            // is not a ScrollView is left as it is.
            this@AboutFragment.rootView.apply {
                if (this is ScrollView) this.smoothScrollTo(0, 0)
            }
        }
    }

    class RateDialog : DialogFragment() {
        /**
         * 0 until a star is tapped, then 1 to 5. It indexes the six-entry text and icon lists
         * directly. Minus one, it indexes the five metric events.
         */
        private var rate: Int = 0

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val context = requireContext()
            val activity = requireActivity()

            // Inflated with no parent because the AlertDialog hosts the view. The cast throws
            // ClassCastException if the layout root is not a FrameLayout.
            val view = activity.layoutInflater.inflate(R.layout.dialog_rate_app, null) as FrameLayout

            //noinspection CheckResult
            val dialog = AlertDialog.Builder(context)
                .setView(view)
                .create()

            // Disabled so nothing can be submitted while rate is 0. The star listener enables it
            // on the first tap.
            val rateButton = view.findViewById<MaterialButton?>(R.id.rateButton)?.apply { isEnabled = false }

            // Every lookup may return null, and each later use goes through ?., so a view missing
            // from the layout is simply not updated.
            val rateText = view.findViewById<TextView?>(R.id.rateText)
            val rateIcon = view.findViewById<ImageView?>(R.id.icon)
            val rateStar1 = view.findViewById<ImageView?>(R.id.star1)
            val rateStar2 = view.findViewById<ImageView?>(R.id.star2)
            val rateStar3 = view.findViewById<ImageView?>(R.id.star3)
            val rateStar4 = view.findViewById<ImageView?>(R.id.star4)
            val rateStar5 = view.findViewById<ImageView?>(R.id.star5)

            // One listener is shared by all five stars. For example, tapping star3 sets rate to 3,
            // which picks index 3 of the text and icon lists, turns stars 1 to 3 orange and turns
            // stars 4 and 5 grey.
            View.OnClickListener { v ->
                rateButton?.isEnabled = true
                rate = when (v.id) {
                    R.id.star1 -> 1
                    R.id.star2 -> 2
                    R.id.star3 -> 3
                    R.id.star4 -> 4
                    R.id.star5 -> 5
                    else -> 0
                }
                rateText?.setText(
                    listOf(R.string.about_rate_text, R.string.about_rate1, R.string.about_rate2, R.string.about_rate3, R.string.about_rate4, R.string.about_rate5)[rate]
                )
                rateIcon?.setImageResource(
                    listOf(R.drawable.settings_rate_0, R.drawable.settings_rate_1, R.drawable.settings_rate_2, R.drawable.settings_rate_3, R.drawable.settings_rate_4, R.drawable.settings_rate_5)[rate]
                )
                rateStar1?.setImageResource(if (rate >= 1) R.drawable.settings_rate_star_orange else R.drawable.settings_rate_star_grey)
                rateStar2?.setImageResource(if (rate >= 2) R.drawable.settings_rate_star_orange else R.drawable.settings_rate_star_grey)
                rateStar3?.setImageResource(if (rate >= 3) R.drawable.settings_rate_star_orange else R.drawable.settings_rate_star_grey)
                rateStar4?.setImageResource(if (rate >= 4) R.drawable.settings_rate_star_orange else R.drawable.settings_rate_star_grey)
                rateStar5?.setImageResource(if (rate >= 5) R.drawable.settings_rate_star_orange else R.drawable.settings_rate_star_grey)
            }.apply {
                rateStar1?.setOnClickListener(this)
                rateStar2?.setOnClickListener(this)
                rateStar3?.setOnClickListener(this)
                rateStar4?.setOnClickListener(this)
                rateStar5?.setOnClickListener(this)
            }

            // Closing dismisses the dialog without reporting any event.
            view.findViewById<View?>(R.id.closeButton)?.setOnClickOnceListener {
                this@RateDialog.dialog?.dismiss()
            }

            // Ratings 1 to 3 report their event (rate 2 reports index 1) and show the
            // about_rate_done toast. Ratings 4 and 5 report their event and open the tracking link
            // in the browser. Rate 0 reports nothing, and the dialog is dismissed in every case.
            rateButton?.setOnClickOnceListener {
                listOf(Metrica.Events.RATE_APP_1, Metrica.Events.RATE_APP_2, Metrica.Events.RATE_APP_3, Metrica.Events.RATE_APP_4, Metrica.Events.RATE_APP_5).apply {
                    when (rate) {
                        1, 2, 3 -> {
                            Metrica.reportEvent(this[rate - 1])
                            this@RateDialog.showToast(getString(R.string.about_rate_done))
                        }
                        4, 5 -> {
                            Metrica.reportEvent(this[rate - 1])
                            openUrlWithBrowser(context, "https://redirect.appmetrica.yandex.com/serve/YOUR_TRACKING_LINK_ID")
                        }
                        else -> {
                        }
                    }
                }
                this@RateDialog.dialog?.dismiss()
            }

            return dialog
        }
    }
}
