package com.pelmebex.talker.settings

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.time.Duration

/** Settings as a signed-in screen opens them (SettingsActivity.show, as the own-mention link does), on [page] if given. */
fun openSettings(from: FragmentActivity, page: SettingsPageName? = null): SettingsActivity {
    SettingsActivity.show(from, page)
    return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(from).nextStartedActivity).setup().get().also { idle() }
}

/** The latest start for a result of a [cls] screen; the queue is the whole app's, so older starts are passed over. */
fun startedForResult(from: Activity, cls: Class<*>): ShadowActivity.IntentForResult =
    generateSequence { shadowOf(from).nextStartedActivityForResult }.toList().last { it.intent.component?.className == cls.name }

/** Lets the main looper run; the clock moves on past the rows' double-tap guard. */
fun idle(ms: Long = 600) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** The shown text view that reads [text], under [root]. */
fun shownText(root: View, text: String): TextView? = when {
    !root.isShown -> null
    root is TextView && root.text.toString() == text -> root
    root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { shownText(root.getChildAt(it), text) }
    else -> null
}

/** The shown texts under [root], for a failing tap's message. */
fun shownTexts(root: View): List<String> = when {
    !root.isShown -> emptyList()
    root is TextView -> listOf(root.text.toString())
    root is ViewGroup -> (0 until root.childCount).flatMap { shownTexts(root.getChildAt(it)) }
    else -> emptyList()
}

/** Taps the row that shows [text] (under [root]): the nearest view above the text that listens to clicks. */
fun tapRow(activity: Activity, text: String, root: View = activity.window.decorView) {
    var view: View = shownText(root, text).also { assertNotNull("no row \"$text\" in ${shownTexts(root)}", it) }!!
    while (!view.hasOnClickListeners()) view = view.parent as View
    view.performClick()
    idle()
}

/** The codecs page's list: the first list under [page]'s window. */
fun codecList(page: Activity): RecyclerView =
    generateSequence(listOf(page.window.decorView)) { views ->
        views.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null }
    }.flatten().filterIsInstance<RecyclerView>().first()

/** The codec names that [list]'s rows show, top to bottom. */
fun codecNames(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() }
