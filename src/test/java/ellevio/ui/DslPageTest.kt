/*
 * Builds a settings page on a plain LinearLayout through the dsl block and checks that each
 * builder call adds one child view, in the order written: a first separator with a title, a
 * switch, a last separator and a separator without spacing. The separator's type decides which of
 * its two shadows and its separation frame are visible. The switch's onChanged handler is expected
 * to fire only on a tap, not when state is set inside the builder.
 */
package ellevio.ui

import android.app.Application
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.view.ContextThemeWrapper
import ellevio.ui.dsl.SeparatorOption
import ellevio.ui.dsl.SwitchOption
import ellevio.ui.dsl.dsl
import ellevio.ui.dsl.separator
import ellevio.ui.dsl.switch
import com.pelmebex.talker.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A settings page built with the option DSL, the way the settings screens build theirs.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DslPageTest {

    @Test
    fun buildsPageOfOptions() {
        // The option views are inflated from this context, so it carries a MaterialComponents
        // theme rather than the bare Application theme.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        val page = LinearLayout(context)
        // Stays null until the handler runs, which lets the test tell "not called" apart from
        // "called with false".
        var changed: Boolean? = null

        page.dsl {
            separator {
                title = "Video"
                type = SeparatorOption.Type.First
            }
            switch {
                title = "Enable video"
                state = true
            }.onChanged { _, value -> changed = value }
            separator { type = SeparatorOption.Type.Last }
            separator { type = SeparatorOption.Type.NoSpacing }
        }

        // Four builder calls give four children, indexed 0 to 3 in the order they were written.
        assertEquals(4, page.childCount)
        val first = page.getChildAt(0) as SeparatorOption
        assertEquals("Video", first.title.toString())
        // The first separator has no shadow above it and the last none below it.
        assertEquals(View.GONE, first.findViewById<View>(R.id.top_shadow)!!.visibility)
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.bottom_shadow)!!.visibility)
        val last = page.getChildAt(2) as SeparatorOption
        assertEquals(View.VISIBLE, last.findViewById<View>(R.id.top_shadow)!!.visibility)
        assertEquals(View.GONE, last.findViewById<View>(R.id.bottom_shadow)!!.visibility)
        // The NoSpacing separator is the fourth child; its separation frame is hidden.
        assertEquals(View.GONE, page.getChildAt(3).findViewById<View>(R.id.separation_frame)!!.visibility)

        val switch = page.getChildAt(1) as SwitchOption
        assertTrue(switch.state)
        assertNull("setting the state in code calls no handler", changed)
        // A tap on the row flips the switch and hands the new state on.
        switch.performClick()
        assertFalse(switch.state)
        // The handler received false, the flipped value, because the switch started out true.
        assertEquals(false, changed)
    }
}
