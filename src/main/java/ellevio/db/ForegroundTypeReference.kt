package ellevio.db

import ellevio.classes.Foreground

import uy.kohesive.injekt.api.FullTypeReference

/**
 * Full type token that lets Injekt resolve Foreground by its complete type.
 */
@Suppress("unused")
class ForegroundTypeReference: FullTypeReference<Foreground>()
