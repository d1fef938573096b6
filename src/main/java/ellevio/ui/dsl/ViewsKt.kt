@file:JvmName("ViewsKt")

package ellevio.ui.dsl

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import androidx.recyclerview.widget.RecyclerView

/**
 * Each helper builds its view from the Context it is handed and passes init along to ankoView.
 */
fun ViewManager.view(init: View.()->Unit) = ankoView({View(it)}, init)
/**
 * A view of any type from its factory: setup (handlers, references) runs first, then init.
 */
fun <T : View> ViewManager.view(factory: (Context)->T, setup: T.()->Unit, init: T.()->Unit) = ankoView(factory) {
	setup()
	init()
}
fun ViewManager.space(init: Space.()->Unit) = ankoView({Space(it)}, init)
fun ViewManager.scrollView(init: ScrollView.()->Unit) = ankoView({ScrollView(it)}, init)
fun ViewManager.recyclerView(init: RecyclerView.()->Unit) = ankoView({RecyclerView(it)}, init)
fun ViewManager.frameLayout(init: FrameLayout.()->Unit) = ankoView({FrameLayout(it)}, init)
/**
 * Orientation is set in the factory, so callers get a vertical layout without setting it in init.
 */
fun ViewManager.verticalLayout(init: LinearLayout.()->Unit) = ankoView({LinearLayout(it).also{
	it.orientation = LinearLayout.VERTICAL
}}, init)

/**
 * Activity variants that go through ankoView.
 */
fun Activity.view(init: View.()->Unit) = ankoView({View(it)}, init)
fun Activity.space(init: Space.()->Unit) = ankoView({Space(it)}, init)
fun Activity.scrollView(init: ScrollView.()->Unit) = ankoView({ScrollView(it)}, init)
fun Activity.recyclerView(init: RecyclerView.()->Unit) = ankoView({RecyclerView(it)}, init)
fun Activity.verticalLayout(init: LinearLayout.()->Unit) = ankoView({LinearLayout(it).also {
	it.orientation = LinearLayout.VERTICAL
}}, init)
