package ellevio.http

interface GetHttpRequest : HttpRequest {

    /**
     * One value per name, so a repeated query parameter cannot be expressed.
     */
    fun getQueryParameters(): Map<String, String>?
}
