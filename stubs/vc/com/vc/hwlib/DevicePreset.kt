// Stand-in for the conferencing SDK (TrueConf, not served by any registry): camera/codec preset of a device.
package com.vc.hwlib

class DevicePreset
