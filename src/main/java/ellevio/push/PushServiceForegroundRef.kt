package ellevio.push

import ellevio.classes.Foreground

import uy.kohesive.injekt.api.FullTypeReference

/**
 * A FullTypeReference that gives detailed type information for generics added to avoid
 * type erasure at runtime.
 */
class PushServiceForegroundRef internal constructor() :
    FullTypeReference<Foreground>()
