package ellevio.messenger

/**
 * Provides company info looked up by phone number.
 *
 * @see [ellevio.messenger.CompanyInfo]
 */
interface CompanyInfoProvider {

    /**
     * Implemented by UI to get requested data, see [addListener]
     */
    fun interface Listener {

        /**
         * Gets the looked-up name for a number passed to fetchCompanyByNumber. The name is
         * non-null here, unlike getCompanyByNumber, which may return null. Being a fun interface,
         * it can be a lambda.
         */
        fun onCompanyName(number: String, name: String)
    }

    /**
     * Requests company info by [number]
     * [Listener.onCompanyName] will be called with result
     */
    fun fetchCompanyByNumber(number: String)

    /**
     * Returns company name for [number]
     */
    fun getCompanyByNumber(number: String): String?

    /**
     * Adds [listener] to be notified about company info requests
     * [Listener.onCompanyName] will be called afterwards
     *
     * @see [fetchCompanyByNumber]
     */
    fun addListener(listener: Listener)

    /**
     * Removes [listener] from listeners list
     */
    fun removeListener(listener: Listener)
}
