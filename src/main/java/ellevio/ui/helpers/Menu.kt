/*
 * Extension helpers for Android menus: bulk or single-item visibility, adding icon items, enabling
 * items with dimmed icons, and a click listener that drops repeats. The once-click listener reads
 * and writes the global setOnClickOnceListener_lastView and setOnClickOnceListener_lastClicked
 * values, so a second click on the same item within ONCE_CLICK_TIMEOUT is ignored.
 */
package ellevio.ui.helpers

import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

fun Menu.setItemsVisibility(excludeId: Int, visible: Boolean) {
    for (index in 0 until size()) {
        val item = getItem(index)
        if (item.itemId != excludeId) {
            item.isVisible = visible
        }
    }
}

fun Menu.add(name: Int, icon: Int): Menu {
    // The name resource serves as both the item id and the title, in group 0 with order 0.
    this.add(0, name, 0, name).setIcon(icon)
    return this
}

fun Menu.show(id: Int, visible: Boolean) {
    findItem(id)?.let { it.isVisible = visible }
}

fun Menu.enable(id: Int, enabled: Boolean) {
    findItem(id)?.let {
        it.isEnabled = enabled
        it.icon?.apply {
            // mutate() keeps the alpha change from spreading to other users of the drawable; 255
            // is opaque and 130 is dimmed.
            mutate()?.alpha = if (enabled) 255 else 130
        }
    }
}

fun MenuItem.enable(value: Boolean) {
    isEnabled = value

    icon?.apply {
        mutate()?.alpha = if (value) 255 else 128
    }
}

fun MenuItem.setOnMenuItemOnceClickListener(l: (MenuItem) -> Boolean) {
    setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem): Boolean {
            // Identity hash identifies this item instance for comparison with the last click.
            val matches = System.identityHashCode(item)
            // Returning false leaves a too-quick repeat click unhandled.
            if (setOnClickOnceListener_lastView == matches && SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT) return false

            setOnClickOnceListener_lastView = matches
            setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()

            return l(item)
        }
    })
}
