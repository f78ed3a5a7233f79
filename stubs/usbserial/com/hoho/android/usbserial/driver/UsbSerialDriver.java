// Replacement for usb-serial-for-android, which no registry here serves: only what the app calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import java.util.List;

/** A USB device that a driver recognised as a serial adapter, with its serial ports. */
public interface UsbSerialDriver {
  UsbDevice getDevice();

  List<UsbSerialPort> getPorts();
}
