// Replacement for usb-serial-for-android, which no registry here serves: only what the app calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import java.io.IOException;

/** One serial port of an adapter. */
public interface UsbSerialPort {
  int STOPBITS_1 = 1;
  int PARITY_NONE = 0;

  /** Claims the port's interfaces on the opened device. */
  void open(UsbDeviceConnection connection) throws IOException;

  void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

  void setDTR(boolean value) throws IOException;

  void setRTS(boolean value) throws IOException;

  /** Sends the bytes on bulk OUT; throws when the transfer fails or times out. */
  void write(byte[] src, int timeout) throws IOException;

  void close() throws IOException;

  /** The connection while open, else null. */
  UsbDeviceConnection getConnection();

  /** The bulk IN endpoint while open. */
  UsbEndpoint getReadEndpoint();
}
