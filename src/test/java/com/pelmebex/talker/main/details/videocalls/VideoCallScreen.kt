/*
 * Shared test helpers for getting into a running call and using its menu. joinNewConference opens
 * the conferences page, taps the create-link row, waits for the link, grants permissions and joins
 * from the dialog. It then builds the call screen from the started intent and returns it once the
 * injected VideoCalls reports an active call. tapCallMenu opens the call menu and taps one of its
 * items. It needs a call screen returned by joinNewConference.
 */
package com.pelmebex.talker.main.details.videocalls

import android.Manifest
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.MainActivity
import com.pelmebex.talker.main.master.conferences.ConferencesFragment
import ellevio.config
import ellevio.mango.await
import ellevio.mango.textView
import ellevio.mango.vkcalls.VideoCalls
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** A call on a new link from [main]'s conferences page (CreateLinkDialog's join); its screen once the call is active. */
fun joinNewConference(main: MainActivity): VideoCallActivity {
    val app = RuntimeEnvironment.getApplication()
    // Waits for the VK calls toggle first, before the page is opened.
    await { config.serverToggles.useVkCalls }
    main.findViewById<ViewGroup>(R.id.main_bottom_navigation).getChildAt(5).findViewById<View>(R.id.icon).performClick()
    fun page() = main.supportFragmentManager.findFragmentById(R.id.main_content) as? ConferencesFragment
    val create = main.getString(R.string.conferences_create_link)
    await { page()?.isResumed == true && textView(page()!!.requireView(), create) != null }
    // Clicks the list row that holds the label, found by walking up to the RecyclerView's direct
    // child.
    generateSequence(textView(page()!!.requireView(), create) as View) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
    fun dialog() = page()?.childFragmentManager?.fragments?.filterIsInstance<CreateLinkDialog>()?.firstOrNull { it.dialog?.isShowing == true }
    // Waits until the dialog shows a non-empty link, meaning the conference exists.
    await { dialog()?.requireDialog()?.findViewById<TextView>(R.id.link)?.text?.isNotEmpty() == true }
    // Camera, microphone and Bluetooth-connect permissions are granted before the join tap, so the
    // join is not stopped to ask for them.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
    dialog()!!.requireDialog().findViewById<View>(R.id.useLink).performClick()
    var screen: Intent? = null
    // nextStartedActivity consumes intents, so a found intent is kept across polls.
    await { screen = screen ?: generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == VideoCallActivity::class.java.name }; screen != null }
    val call = Robolectric.buildActivity(VideoCallActivity::class.java, screen).setup().get()
    // Returns only after a call is active, so callers can read activeCall without waiting.
    await { Injekt.get<VideoCalls>().activeCall != null }
    return call
}

/** Taps the item [id] of [call]'s menu (VideoCallMenuDialog). */
fun tapCallMenu(call: VideoCallActivity, id: Int) {
    // Only a menu dialog that is showing is picked, so an earlier dismissed one is skipped.
    fun menu() = call.supportFragmentManager.fragments.filterIsInstance<VideoCallMenuDialog>().firstOrNull { it.dialog?.isShowing == true }
    call.findViewById<View>(R.id.menu).performClick()
    await { menu() != null }
    menu()!!.requireDialog().findViewById<View>(id).performClick()
}
