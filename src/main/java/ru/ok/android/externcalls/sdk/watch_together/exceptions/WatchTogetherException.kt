/*
 * Unchecked exception carrying a WatchTogetherError reason; @JvmOverloads lets Java callers omit
 * the optional message and cause.
 */
package ru.ok.android.externcalls.sdk.watch_together.exceptions

import ru.ok.android.externcalls.sdk.watch_together.WatchTogetherError

public class WatchTogetherException @JvmOverloads constructor(
    public val reason: WatchTogetherError,
    override val message: String? = null,
    override val cause: Throwable? = null,
) : RuntimeException(message, cause)
