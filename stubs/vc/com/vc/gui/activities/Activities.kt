// Stand-in for the conferencing SDK (TrueConf, not served by any registry): its call and permission
// screens. No video is drawn; the call screen shows the fragment the app set for placing a call.
package com.vc.gui.activities

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.vc.TrueConfSDK

open class TCBaseActivity : FragmentActivity() {
    companion object {
        private var resumed = 0

        @JvmStatic
        fun isAppForeground() = resumed > 0
    }

    override fun onResume() {
        super.onResume()
        resumed++
    }

    override fun onPause() {
        resumed--
        super.onPause()
    }
}

class Call : TCBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this).apply { id = View.generateViewId() }
        setContentView(container)
        val fragment = TrueConfSDK.getInstance().placeCallFragment
        if (savedInstanceState == null && fragment != null && !fragment.isAdded) {
            supportFragmentManager.beginTransaction().replace(container.id, fragment).commit()
        }
    }
}

class PermissionActivity : TCBaseActivity()
