// Replacement for usb-serial-for-android, which no registry here serves: only what the app calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import java.util.ArrayList;
import java.util.List;

/** Finds the attached USB devices that a driver here recognises: CDC ACM adapters. */
public class UsbSerialProber {
  public static UsbSerialProber getDefaultProber() {
    return new UsbSerialProber();
  }

  public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
    List<UsbSerialDriver> drivers = new ArrayList<>();
    for (UsbDevice device : usbManager.getDeviceList().values()) {
      if (CdcAcmSerialDriver.probe(device)) {
        drivers.add(new CdcAcmSerialDriver(device));
      }
    }
    return drivers;
  }
}
