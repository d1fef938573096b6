/*
 * Callbacks for one join attempt: start, an options hook whose returned Options can differ from
 * the input, then done with JoinParameters or an error.
 */
package ellevio.mango.vkcalls

import ellevio.mango.vkcalls.JoinParameters.Options

interface VideoCallProgress {
    fun onStart(options: Options)
    fun onUpdateParameters(options: Options): Options
    fun onDone(conference: JoinParameters)
    fun onError(options: Options, error: Throwable)
}
