package ellevio.mango.Auth

import ellevio.http.QueueEndpoint

interface MangoAuthorizer {

	interface Listener {
		fun onError(action: QueueEndpoint, error: Throwable)
		fun onNewToken(action: QueueEndpoint, authToken: String, refreshToken: String)
		/**
		 * These callbacks have empty default bodies, so implementers only have to handle errors
		 * and new tokens.
		 */
		fun onCodeSent(user: String, nextDelaySeconds: Int) {}
		fun onSipList(authToken: String, sips: Array<String>) {}
		fun onCredentialsSet(authToken: String) {}
	}

	var authListener: Listener?

	/**
	Создание авторизационного токена
	*/
	fun authVpbx(username: String, password: String)

	/**
	Запрос авторизационного кода sms-сообщением на телефон.
	*/
	fun authVpbxCode1(user: String)

	/**
	 * This is the second step after authVpbxCode1: it sends the SMS code for the same user.
	 */
	fun authVpbxCode2(user: String, code: String, appURI: String? = null)

	/** Список всех SIP-аккаунтов, созданных пользователем
	*/
	fun getSipCredentials(authToken: String)

	/**
	Добавление VPBX-учетной записи
	*/
	fun setVpbxCredentials(authToken: String, password: String)

	fun cancelOperations()

}
