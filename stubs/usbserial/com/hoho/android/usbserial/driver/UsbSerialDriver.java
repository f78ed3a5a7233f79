// Replacement for usb-serial-for-android, which no registry here serves: only what the app calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import java.util.List;

public interface UsbSerialDriver {
  UsbDevice getDevice();

  List<UsbSerialPort> getPorts();
}
