/*
 * Declares two calls, loadSettings and saveSettings, that take no arguments and return nothing.
 */
package ellevio.messenger

interface ServerSettings {
    fun loadSettings()
    fun saveSettings()
}
