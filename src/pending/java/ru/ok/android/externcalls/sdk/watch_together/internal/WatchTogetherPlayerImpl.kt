/*
 * Builds the player from a command executor and a listener manager through Kotlin interface
 * delegation, forwarding each call on either interface to the matching constructor argument
 * without logic of its own.
 */
package ru.ok.android.externcalls.sdk.watch_together.internal

import java.util.concurrent.TimeUnit
import ru.ok.android.externcalls.sdk.watch_together.WatchTogetherPlayer
import ru.ok.android.externcalls.sdk.watch_together.internal.commands.WatchTogetherCommandsExecutor
import ru.ok.android.externcalls.sdk.watch_together.internal.listener.WatchTogetherListenerManager
import ru.ok.android.externcalls.sdk.watch_together.listener.WatchTogetherListener
import ru.ok.android.externcalls.sdk.watch_together.listener.states.MovieStates
import ru.ok.android.webrtc.participant.movie.MovieId
import ru.ok.android.webrtc.participant.movie.MoviePresetMeta

/**
 * The class body is empty, so its behaviour comes entirely from these two delegates, which are
 * fixed at construction.
 */
internal class WatchTogetherPlayerImpl(
    private val commandExecutor: WatchTogetherCommandsExecutor,
    private val listenerManager: WatchTogetherListenerManager,
) : WatchTogetherPlayer, WatchTogetherCommandsExecutor by commandExecutor,
    WatchTogetherListenerManager by listenerManager
