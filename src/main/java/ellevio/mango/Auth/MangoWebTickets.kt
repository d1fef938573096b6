/*
 * Contract for getting a web ticket from auth and refresh tokens, with the outcome reported to a
 * listener.
 */
package ellevio.mango.Auth

import ellevio.http.QueueEndpoint

interface MangoWebTickets {
	interface Listener {
		fun onError(action: QueueEndpoint, error: Throwable)
		fun onWebTicket(action: QueueEndpoint, ticket: String)
	}
	fun getWebTicket(authToken: String, refreshToken: String, listener: Listener)
	fun eraseAll()
}
