/*
 * Registers DeviceContactPickerTest's DeviceAddressBook as the contacts provider and grants
 * READ_CONTACTS before the main screen opens. It then moves to the contacts tab, opens the
 * personal contacts row and waits for "Dave Device" to appear among the page's texts.
 */
package com.pelmebex.talker.main.master.contacts

import android.Manifest
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.pick.DeviceContactPickerTest
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.mango.texts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.BackendServer

/**
 * The contacts tab with the address-book permission given: the phone's own contact (the address
 * book of DeviceContactPickerTest) shows among the personal contacts.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceContactsTabTest {
    @Test
    fun theDevicesContactShowsOnTheContactsTab() {
        // The provider and the permission are set up before openMainScreen, so the app finds both
        // when it first loads contacts.
        Robolectric.setupContentProvider(DeviceContactPickerTest.DeviceAddressBook::class.java, ContactsContract.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        val backend = BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            main.findViewById<ViewGroup>(R.id.main_bottom_navigation).getChildAt(2).findViewById<View>(R.id.icon).performClick()
            // This returns null until the fragment in main_content is resumed and has a view, so
            // the awaits keep polling through tab changes.
            fun page() = main.supportFragmentManager.findFragmentById(R.id.main_content)?.takeIf { it.isResumed }?.view
            val personal = main.getString(R.string.contact_list_personal)
            await { page()?.let { textView(it, personal) } != null }
            val list = page()!!.findViewById<RecyclerView>(R.id.contact_list)
            // The click goes to the list item holding the personal label.
            list.findContainingItemView(textView(list, personal)!!)!!.performClick()
            await { texts(page()!!).contains("Dave Device") }
        } finally {
            standIn.stop()
        }
    }
}
