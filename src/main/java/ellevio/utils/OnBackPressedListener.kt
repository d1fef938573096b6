/*
 * Listener whose single method takes a toolbarAction flag and returns a Boolean.
 */
package ellevio.utils

interface OnBackPressedListener {
    fun onBackPressed(toolbarAction: Boolean): Boolean
}
