/*
 * Answers whether a USB device offers an interface of a given class code, with three shortcuts
 * that fix the class to video, audio or communications.
 */
package com.vc.utils;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

public class UsbDeviceHelper {
    /**
     * Returns false for a null device or one with no interfaces, and stops at the first interface
     * whose class matches.
     */
    public static boolean UsbHasInterface(UsbDevice device, int usbClass) {
        if (device == null)
            return false;

        for (int usbInterfaceIdx = 0; usbInterfaceIdx < device.getInterfaceCount(); ++usbInterfaceIdx) {
            if (device.getInterface(usbInterfaceIdx).getInterfaceClass() == usbClass)
                return true;
        }

        return false;
    }

    public static boolean HasVideoInterface(UsbDevice device) {
        return UsbHasInterface(device, UsbConstants.USB_CLASS_VIDEO);
    }
    public static boolean HasAudioInterface(UsbDevice device) {
        return UsbHasInterface(device, UsbConstants.USB_CLASS_AUDIO);
    }
    public static boolean HasCommInterface(UsbDevice device) {
        return UsbHasInterface(device, UsbConstants.USB_CLASS_COMM);
    }
}
