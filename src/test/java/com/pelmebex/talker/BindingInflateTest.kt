package com.pelmebex.talker

import android.app.Application
import android.view.LayoutInflater
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.pelmebex.talker.databinding.ActivityDialBinding
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BindingInflateTest {
    @Test
    fun inflatesLayoutThroughItsBinding() {
        val context = RuntimeEnvironment.getApplication()
        context.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
        val binding = ActivityDialBinding.inflate(LayoutInflater.from(context))
        assertTrue(binding.root is CoordinatorLayout)
        assertNotNull(binding.fragmentContainer)
    }
}
