/*
 * Shows a conference-rooms screen whose content depends on the user's profile permissions. When
 * the view is created, it reads the permissions once and shows either the rooms entry or the
 * "learn more" section; the test flag shows both. Each button opens a web page in the browser. The
 * rooms entry first asks the auth storage for a web ticket and builds the link from the domain it
 * returns.
 */
package com.pelmebex.talker.main.details.conference

import android.os.Bundle
import android.view.View

import androidx.core.view.isVisible

import com.pelmebex.talker.R
import com.pelmebex.talker.main.NavigationFragment
import com.pelmebex.talker.main.NavigationHost

import ellevio.messenger.AuthStorage
import ellevio.messenger.Profile
import ellevio.utils.openUrlWithBrowser
import ellevio.utils.setOnClickOnceListener

import uy.kohesive.injekt.injekt
import uy.kohesive.injekt.api.get

class EnableRoomsFragment : NavigationFragment() {
    // When set, both the rooms entry and the promo section are shown regardless of permissions
    private var TEST_VIEW = false
    private val authStorage: AuthStorage = injekt.get()
    private val profile: Profile = injekt.get()

    override fun configureToolbar(host: NavigationHost) {
        super.configureDetailsToolbar(host)
    }

    override val contentLayoutId = R.layout.fragment_enable_rooms

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val enableRooms = rootView!!.findViewById<View>(R.id.enableRooms)!!
        val moreLearn = rootView!!.findViewById<View>(R.id.more)!!
        // Both permissions are needed for full access. For example, room access true with paid
        // services false gives isFull false, so only the "learn more" section is shown.
        val isFull = profile.permissions.conferenceRoomsAccess && profile.permissions.paidServicesAccess
        val section1 = TEST_VIEW || isFull
        enableRooms.isVisible = section1
        // Without the test flag, the two sections are complementary: exactly one of them is
        // visible.
        val section2 = TEST_VIEW || !isFull
        moreLearn.isVisible = section2
        enableRooms.setOnClickOnceListener {
            // The callback always receives a domain. If there is no error, the ticket is passed as
            // auth_ticket in a redirect link. If there is an error, a plain rooms link on the same
            // domain is opened without any ticket.
            authStorage.getWebTicket { domain: String, ticket: String?, e: Throwable? ->
                if (e == null) {
                    requireContext().openUrlWithBrowser("$domain/?redirect_controller=conference&redirect_action=rooms&auth_ticket=$ticket&utm_source=mt&utm_medium=mt&utm_campaign=mt_tkb_lkconferencing")
                } else {
                    requireContext().openUrlWithBrowser("$domain/conference/rooms/?utm_source=mt&utm_medium=mt&utm_campaign=mt_tkb_lkconferencing")
                }
            }
        }
        moreLearn.setOnClickOnceListener {
            requireContext().openUrlWithBrowser("https://www.pbx-vendor.example/products/virtualnaya_ats/vozmozhnosti/konferentssvyaz/?utm_source=mt&utm_medium=mt&utm_campaign=mt_tkb_conferencing")
        }
        // This button is wired whatever the permissions are; its visibility is left to the layout.
        val buyDevice = rootView!!.findViewById<View>(R.id.buyDevice)!!
        buyDevice.setOnClickOnceListener {
            requireContext().openUrlWithBrowser("https://pbx-vendor.example/shop/devices/web-kamery/?utm_source=mt&utm_medium=mt&utm_campaign=mt_tkb_promocameras")
        }
    }
}
