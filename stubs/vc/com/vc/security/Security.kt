// Stand-in for the conferencing SDK (TrueConf, not served by any registry): its main-thread handler and
// the managers the app reaches through App.getManagers().
package com.vc.security

import android.os.Handler
import android.os.Looper
import com.vc.interfaces.ILightHandler
import com.vc.interfaces.IManagersStorage

class LightHandler : ILightHandler {
    private val handler = Handler(Looper.getMainLooper())

    override fun post(task: Runnable) = handler.post(task)

    fun getSafeHandler(checkThread: Boolean): ILightHandler = this
}

class ManagersStorage : IManagersStorage {
    override val utils = Utils()
    override val appLogic = AppLogic()

    class Utils {
        val logcat = Logcat()
    }

    class Logcat {
        var isRunning = false
            private set

        fun start() { isRunning = true }
        fun stop() { isRunning = false }
    }

    class AppLogic {
        val jniManager = JniManager()
    }

    class JniManager {
        var fileLogLevels = 0 to 0
            private set

        fun FileLogSetLevels(fileLevel: Int, consoleLevel: Int) {
            fileLogLevels = fileLevel to consoleLevel
        }
    }
}
