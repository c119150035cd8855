// Stand-in for com.hoho.android.usbserial.driver.UsbSerialProber of usb-serial-for-android (the USB
// serial device driver library, not served; no real device here). Every USB device attached to the
// UsbManager gets a SocketSerialDriver, whose port carries the serial line to the address that the
// system property "device" names; without attached devices no driver is found.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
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
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            drivers.add(new SocketSerialDriver(device));
        }
        return drivers;
    }
}
