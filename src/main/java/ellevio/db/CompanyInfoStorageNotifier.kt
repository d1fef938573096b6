/*
 * Forwards a company name to each registered listener, along with the number as given.
 */
package ellevio.db

import ellevio.classes.Listeners
import ellevio.messenger.CompanyInfoProvider

class CompanyInfoStorageNotifier : Listeners<CompanyInfoProvider.Listener>() {
    fun notifyCompanyName(number: String, name: String) = __listeners.forEach { it.onCompanyName(number, name) }
}
