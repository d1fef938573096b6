// Stand-in for the conferencing SDK (TrueConf, not served by any registry): its state and event enums.
package com.vc.data.enums

enum class AppState { INIT, RUNNING, STOPPED }

enum class ConnectionEvents { SERVER_UPDATE, SERVER_DISCONNECTED, LISENCE_USER_LIMIT }

enum class LogType(private val level: Int) {
    JNILIB_LOG_DEFAULT(0);

    fun toInt() = level
}
