package ellevio.http

/**
 * Requests using this provider get no auth headers unless applyAuthHeaders is overridden.
 */
interface EndpointCredentialsProvider : ApiCredentialsProvider {
    // Заголовки авторизации не добавляются
    override fun applyAuthHeaders(headers: MutableMap<String, String>) {}
}
