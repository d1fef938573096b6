package ellevio.http

/**
 * A login and password (or, with an empty login, a token) that a request is made with.
 */
data class HttpCredentials(val login: String, val password: String)
