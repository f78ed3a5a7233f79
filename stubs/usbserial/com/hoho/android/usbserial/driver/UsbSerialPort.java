// Replacement for usb-serial-for-android, which no registry here serves: only what the app calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import java.io.IOException;

/** One serial port of an adapter. */
public interface UsbSerialPort {
  int STOPBITS_1 = 1;
  int PARITY_NONE = 0;

  void open(UsbDeviceConnection connection) throws IOException;

  void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

  void setDTR(boolean value) throws IOException;

  void setRTS(boolean value) throws IOException;

  void write(byte[] src, int timeout) throws IOException;

  void close() throws IOException;

  UsbDeviceConnection getConnection();

  UsbEndpoint getReadEndpoint();
}
