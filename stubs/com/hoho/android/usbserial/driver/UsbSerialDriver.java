// Stand-in for com.hoho.android.usbserial.driver.UsbSerialDriver of usb-serial-for-android (the USB
// serial device driver library, not served; no real device here): a driver bound to one USB device.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
