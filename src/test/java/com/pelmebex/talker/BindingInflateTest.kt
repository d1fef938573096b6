package com.pelmebex.talker

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier

/**
 * Every binding class in the build inflates its layout through its own inflate(), which fails on a
 * missing view or one of another type than the binding declares.
 */
@RunWith(RobolectricTestRunner::class)
class BindingInflateTest {

    private fun bindingClasses(pkg: String): List<Class<*>> {
        val dir = File(javaClass.classLoader!!.getResource(pkg.replace('.', '/'))!!.toURI())
        return dir.listFiles()!!
            .filter { it.name.endsWith("Binding.class") && '$' !in it.name }
            .map { Class.forName(pkg + "." + it.name.removeSuffix(".class")) }
            .filter { ViewBinding::class.java.isAssignableFrom(it) }
    }

    @Test
    fun everyBindingInflatesItsLayout() {
        // Inflated inside an activity, so that a layout's android:name fragments have a manager to join.
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        val context = controller.setup().get()
        val inflater = LayoutInflater.from(context)
        val classes = bindingClasses("com.pelmebex.talker.databinding")
        assertTrue("binding classes found: ${classes.size}", classes.size > 100)
        val failures = mutableListOf<String>()
        for (cls in classes) {
            val parent = FrameLayout(context)
            try {
                val standalone = cls.methods.firstOrNull {
                    it.name == "inflate" && Modifier.isStatic(it.modifiers) &&
                        it.parameterTypes.contentEquals(arrayOf(LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType))
                }
                val binding = if (standalone != null) {
                    standalone.invoke(null, inflater, parent, false)
                } else {
                    // A <merge> layout inflates into its parent, which becomes the binding's root.
                    cls.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java).invoke(null, inflater, parent)
                }
                if ((binding as? ViewBinding)?.root == null) failures += "${cls.simpleName}: no binding"
                // The map fragment (a framework fragment) of one layout leaves, so the next layout's fragment of the same id can join.
                @Suppress("DEPRECATION")
                context.fragmentManager.run { fragments.forEach { beginTransaction().remove(it).commitNowAllowingStateLoss() } }
            } catch (e: Throwable) {
                val cause = if (e is InvocationTargetException) e.targetException else e
                failures += "${cls.simpleName}: $cause"
            }
        }
        assertEquals(failures.joinToString("\n"), 0, failures.size)
    }
}
