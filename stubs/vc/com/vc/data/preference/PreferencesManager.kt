// Stand-in for the conferencing SDK (TrueConf, not served by any registry): the server and login it
// is on.
package com.vc.data.preference

class PreferencesManager {
    var serverIp: String? = null
    var login: String? = null
    var saveSystemLog = false
        private set

    fun putSaveSystemLog(save: Boolean) {
        saveSystemLog = save
    }
}
