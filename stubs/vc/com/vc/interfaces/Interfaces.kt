// Stand-in for the conferencing SDK (TrueConf, not served by any registry): the interfaces the app's App
// class hands the SDK.
package com.vc.interfaces

import com.vc.security.ManagersStorage

interface ILightHandler {
    fun post(task: Runnable): Boolean
}

interface IManagersStorage {
    val utils: ManagersStorage.Utils
    val appLogic: ManagersStorage.AppLogic
}

interface AppGuiCompatibilityHelper

interface AppCustomizableBehavior
