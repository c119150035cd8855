// Stand-in for com.hoho.android.usbserial.driver.UsbSerialProber of usb-serial-for-android (the USB
// serial device driver library, not served; no real device here). Without the library's drivers no
// attached device is recognised, so no driver is found.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    /**
     * Drivers for the serial devices attached to usbManager.
     */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        return new ArrayList<>();
    }
}
