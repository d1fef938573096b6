/*
 * Internal contract that exposes the current movie states and lets callers add or remove
 * WatchTogetherListener instances; implementations supply all behavior.
 */
package ru.ok.android.externcalls.sdk.watch_together.internal.listener

import ru.ok.android.externcalls.sdk.watch_together.listener.WatchTogetherListener
import ru.ok.android.externcalls.sdk.watch_together.listener.states.MovieStates

internal interface WatchTogetherListenerManager {
  val movieStates: MovieStates
  fun addListener(listener: WatchTogetherListener)
  fun removeListener(listener: WatchTogetherListener)
}
