package ellevio.db

import ellevio.messenger.Session

import uy.kohesive.injekt.api.FullTypeReference

/**
 * Full type token that lets Injekt resolve Session by its complete type.
 */
@Suppress("unused")
class SessionTypeReference: FullTypeReference<Session>()
