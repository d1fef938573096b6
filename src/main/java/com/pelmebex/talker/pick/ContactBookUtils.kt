/*
 * Adds a number from a recent call to an existing contact chosen by the user. A launch method
 * stores the number and opens the contact picker with a fixed request code. The caller must pass
 * its activity result to handleActivityResult, which reads the picked account and opens either the
 * system contact editor or PersonalContactEditActivity with the number filled in. Because this is
 * a singleton, the stored number and the opening flag are shared by all callers.
 */
package com.pelmebex.talker.pick

import android.app.Activity
import android.content.Intent
import android.provider.ContactsContract
import com.pelmebex.talker.main.details.contact.editors.PersonalContactEditActivity
import com.pelmebex.talker.main.master.contacts.device.putExtraForAddNumber
import ellevio.messenger.BaseContact
import ellevio.messenger.DeviceContactsStorage
import ellevio.messenger.PhoneKind
import ellevio.utils.ActivityWithResult
import ellevio.utils.FragmentWithResult
import ellevio.utils.async
import ellevio.utils.uiThread
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

object ContactBookUtils {

    /**
     * The same code is used to launch the picker and to recognise its result in
     * handleActivityResult.
     */
    private const val REQUEST_PICK_CONTACT_TO_MODIFY = 20
    /**
     * True while a device contact is being looked up in the background; a second request made
     * during that time is dropped.
     */
    private var isEditContactOpening = false
    /**
     * Holds the number across the picker round trip; a new launch call overwrites it, so only one
     * number can be pending at a time.
     */
    private var selectedNumber = ""

    fun onRecentCallAddToExistingContact(activity: ActivityWithResult, number: String) {
        selectedNumber = number
        PickContactActivity.pickForAddingWithResult(
            activity,
            REQUEST_PICK_CONTACT_TO_MODIFY
        )
    }

    fun onRecentCallAddToExistingContact(fragment: FragmentWithResult, number: String) {
        selectedNumber = number
        PickContactActivity.pickForAddingWithResult(
            fragment,
            REQUEST_PICK_CONTACT_TO_MODIFY
        )
    }

    /**
     * Returns true only when the result belongs to this flow and has been acted on; otherwise the
     * caller should handle the result itself.
     */
    fun handleActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        intent: Intent?
    ): Boolean {
        return if (requestCode == REQUEST_PICK_CONTACT_TO_MODIFY &&
            resultCode == Activity.RESULT_OK && intent != null && selectedNumber.isNotEmpty()
        ) {
            // checkNotNull throws IllegalStateException if the picker result has no
            // "pickedAccount" extra.
            val contactAccount = checkNotNull(intent.getStringExtra("pickedAccount"))
            if (BaseContact.isDeviceContactAccount(contactAccount)) {
                modifyDeviceContact(activity, contactAccount, selectedNumber)
            } else {
                modifyPersonalContact(activity, contactAccount, selectedNumber)
            }
            true
        } else {
            false
        }
    }

    private fun modifyDeviceContact(activity: Activity, account: String, number: String) {
        if (isEditContactOpening)
            return

        isEditContactOpening = true
        // Device contacts are loaded off the UI thread, and the first one whose account matches is
        // used.
        async {
            val selectedContact = Injekt
                .get<DeviceContactsStorage>().contacts()
                .firstOrNull { it.account == account }
            uiThread {
                // The flag is cleared even when no contact matched, so a later attempt is not
                // blocked.
                isEditContactOpening = false
                selectedContact?.let {
                    // If getLookupUri returns null, no editor is opened; otherwise the system edit
                    // screen opens with the number added.
                    ContactsContract.Contacts.getLookupUri(
                        it.contactId,
                        it.lookupKey
                    )?.let { uri ->
                        activity.startActivity(
                            Intent(Intent.ACTION_EDIT)
                                .setData(uri)
                                .putExtraForAddNumber(activity, number)
                        )
                    }
                }
            }
        }
    }

    /**
     * The number is passed as the MOBILE phone kind.
     */
    private fun modifyPersonalContact(activity: Activity, account: String, number: String) {
        activity.startActivity(
            PersonalContactEditActivity.editIntent(
                activity,
                account,
                number,
                PhoneKind.MOBILE.value,
                null
            )
        )
    }
}
