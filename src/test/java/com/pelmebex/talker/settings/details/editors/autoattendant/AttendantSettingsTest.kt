package com.pelmebex.talker.settings.details.editors.autoattendant

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.details.AttendantFragment
import com.pelmebex.talker.settings.idle
import com.pelmebex.talker.settings.openSettings
import com.pelmebex.talker.settings.shownText
import com.pelmebex.talker.settings.startedForResult
import com.pelmebex.talker.settings.tapRow
import ellevio.mango.await
import ellevio.mango.openMainScreen
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The auto-attendant page: past its welcome, the first rule switched on in its editor is saved at the back-end stand-in;
 * opened again, it takes a forward to an employee picked in the list.
 */
@RunWith(RobolectricTestRunner::class)
class AttendantSettingsTest {
    @Test
    fun firstRuleSwitchedOnIsSavedToTheBackend() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            val settings = openSettings(main)
            tapRow(settings, settings.getString(R.string.autoattendant_title))
            assertTrue(settings.navigation.detailsFragment is AttendantFragment)
            tapRow(settings, settings.getString(R.string.p21_autoattendant_welcome_button))

            val name = settings.getString(R.string.autoattendant_rule_n, 1)
            tapRow(settings, name)
            val editor = Robolectric.buildActivity(AARuleActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
            editor.findViewById<SwitchCompat>(R.id.toggle).performClick()
            await { editor.isFinishing }

            val rules = backend.state.locked { backend.state.accountByUser("alice")!!.rules.toList() }
            assertTrue(rules.single()["name"]!!.jsonPrimitive.content == name)
            idle()

            // The rule again: calls forwarded to bob, picked among the employees
            tapRow(settings, name)
            val rule = Robolectric.buildActivity(AARuleActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
            rule.findViewById<View>(R.id.actions).performClick()
            idle()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.actionContact).performClick()
            idle()
            val contactRequest = startedForResult(rule, AARulePickContactActivity::class.java)
            val contact = Robolectric.buildActivity(AARulePickContactActivity::class.java, contactRequest.intent).setup().get()
            await { shownText(contact.window.decorView, "Bob Ivanov") != null }
            tapRow(contact, "Bob Ivanov")
            contact.onBackPressedDispatcher.onBackPressed()
            shadowOf(rule).receiveResult(contactRequest.intent, shadowOf(contact).resultCode, shadowOf(contact).resultIntent)
            idle()
            rule.onBackPressedDispatcher.onBackPressed()
            await {
                backend.state.locked { backend.state.accountByUser("alice")!!.rules.toList() }.single().let {
                    "502" in it["actions"].toString()
                }
            }
        } finally {
            standIn.stop()
        }
    }
}
