// Stand-in for the conferencing SDK (TrueConf, not served by any registry): the GUI helpers the app's
// App class creates.
package com.vc.gui.logic

import com.vc.interfaces.AppGuiCompatibilityHelper

class GuiHelper : AppGuiCompatibilityHelper
