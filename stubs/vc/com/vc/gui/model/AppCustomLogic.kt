// Stand-in for the conferencing SDK (TrueConf, not served by any registry): the app's custom behaviour hook.
package com.vc.gui.model

import com.vc.interfaces.AppCustomizableBehavior

class AppCustomLogic : AppCustomizableBehavior
