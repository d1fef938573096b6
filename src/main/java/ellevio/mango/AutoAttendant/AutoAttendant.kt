package ellevio.mango.AutoAttendant

import java.io.File
import java.io.InputStream

/**
 * "Auto Attendant" service API.
 */
interface AutoAttendant {
    /**
     * Results of the asynchronous calls arrive here. getMelodyFile answers only through onGotFile,
     * and errors come through onError, so add a listener before calling it or the result is not
     * seen. addMelody instead reports through its own completion callback. Both onUpdate and
     * onUpdateMelodies hand over a whole AAData.
     */
    interface Listener {
        /**
         * [AutoAttendant] data updated.
         */
        fun onUpdate(data: AAData)


        /**
         * List of melodies is ready.
         */
        fun onUpdateMelodies(data: AAData)


        /**
         * Received file data for the melody.
         *
         * @param melody Melody metadata (such as [AAData.Melody.id]).
         * @param file Local file containing melody's data, null for a melody without a file.
         */
        fun onGotFile(melody: AAData.Melody, file: File?)


        /**
         * Error has occurred.
         */
        fun onError(error: Throwable)
    }


    /**
     * Add a [listener].
     */
    fun addListener(listener: Listener)


    /**
     * Remove the [listener].
     */
    fun removeListener(listener: Listener)


    /**
     * Should we show the welcome screen?
     */
    fun showWelcome(): Boolean


    /**
     * Do never show the welcome screen again.
     */
    fun dontShowWelcome()


    /**
     * Show the welcome screen again.
     */
    fun resetWelcome()


    /**
     * Have got the [AAData].
     */
    fun get(): AAData


    /**
     * Get a melody file, asynchronously, with a call to [Listener.onGotFile].
     */
    fun getMelodyFile(melody: AAData.Melody)



    /**
     * Add a melody file, asynchronously.
     */
    fun addMelody(stream: InputStream, mime: String, name: String?, completion: (ok: Boolean) -> Unit)


    /**
     * Remove a melody.
     */
    fun removeMelody(melodyId: Long)


    /**
     * Refresh the [AutoAttendant] data.
     */
    fun refresh()


    /**
     * Erase all data.
     */
    fun eraseAll()


    /**
     * Save the Rule.
     */
    fun saveRule(rule: AAData.Rule)


    /**
     * Remove the Rule.
     */
    fun removeRule(id: Int)
}
