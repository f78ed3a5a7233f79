// Replacement for usb-serial-for-android, which no registry here serves: only what the app calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * CDC ACM adapters: a communication interface that takes the line settings and a data interface
 * with bulk IN and OUT endpoints.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {
  private static final int SET_LINE_CODING = 0x20;
  private static final int SET_CONTROL_LINE_STATE = 0x22;

  private final UsbDevice device;
  private final UsbSerialPort port = new CdcAcmSerialPort();

  public CdcAcmSerialDriver(UsbDevice device) {
    this.device = device;
  }

  static boolean probe(UsbDevice device) {
    UsbInterface data = findInterface(device, UsbConstants.USB_CLASS_CDC_DATA);
    return findInterface(device, UsbConstants.USB_CLASS_COMM) != null && data != null
        && findBulkEndpoint(data, UsbConstants.USB_DIR_IN) != null
        && findBulkEndpoint(data, UsbConstants.USB_DIR_OUT) != null;
  }

  private static UsbInterface findInterface(UsbDevice device, int interfaceClass) {
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      if (device.getInterface(i).getInterfaceClass() == interfaceClass) {
        return device.getInterface(i);
      }
    }
    return null;
  }

  private static UsbEndpoint findBulkEndpoint(UsbInterface intf, int direction) {
    for (int i = 0; i < intf.getEndpointCount(); i++) {
      UsbEndpoint endpoint = intf.getEndpoint(i);
      if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
          && endpoint.getDirection() == direction) {
        return endpoint;
      }
    }
    return null;
  }

  @Override
  public UsbDevice getDevice() {
    return device;
  }

  @Override
  public List<UsbSerialPort> getPorts() {
    return Collections.singletonList(port);
  }

  private class CdcAcmSerialPort implements UsbSerialPort {
    private UsbDeviceConnection connection;
    private UsbInterface controlInterface;
    private UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    private int controlLines;

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
      controlInterface = findInterface(device, UsbConstants.USB_CLASS_COMM);
      dataInterface = findInterface(device, UsbConstants.USB_CLASS_CDC_DATA);
      if (!connection.claimInterface(controlInterface, true)
          || !connection.claimInterface(dataInterface, true)) {
        throw new IOException("Could not claim the CDC interfaces");
      }
      this.connection = connection;
      readEndpoint = findBulkEndpoint(dataInterface, UsbConstants.USB_DIR_IN);
      writeEndpoint = findBulkEndpoint(dataInterface, UsbConstants.USB_DIR_OUT);
    }

    private void control(int request, int value, byte[] data) throws IOException {
      if (connection.controlTransfer(0x21, request, value, controlInterface.getId(), data,
          data != null ? data.length : 0, 5000) < 0) {
        throw new IOException("Control request " + request + " failed");
      }
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity)
        throws IOException {
      // Line coding: baud rate (little endian), stop bits (0 = 1 bit), parity, data bits.
      control(SET_LINE_CODING, 0, new byte[] {(byte) baudRate, (byte) (baudRate >> 8),
          (byte) (baudRate >> 16), (byte) (baudRate >> 24),
          (byte) (stopBits == STOPBITS_1 ? 0 : stopBits), (byte) parity, (byte) dataBits});
    }

    private void setControlLine(int line, boolean value) throws IOException {
      controlLines = value ? controlLines | line : controlLines & ~line;
      control(SET_CONTROL_LINE_STATE, controlLines, null);
    }

    @Override
    public void setDTR(boolean value) throws IOException {
      setControlLine(1, value);
    }

    @Override
    public void setRTS(boolean value) throws IOException {
      setControlLine(2, value);
    }

    /**
     * Sends the whole array in one bulk transfer and throws on any short count. The
     * usb-serial-for-android library instead writes in pieces no larger than its write buffer
     * until all is sent.
     */
    @Override
    public void write(byte[] src, int timeout) throws IOException {
      int sent = connection.bulkTransfer(writeEndpoint, src, src.length, timeout);
      if (sent != src.length) {
        throw new IOException("Bulk transfer failed: " + sent + " of " + src.length + " bytes");
      }
    }

    /**
     * Releases the two interfaces but leaves the connection open, and does nothing when the port
     * is not open. The usb-serial-for-android library's close also closes the connection and
     * throws when the port is already closed.
     */
    @Override
    public void close() {
      // Also called after a failed open, when nothing was claimed.
      if (connection != null) {
        connection.releaseInterface(dataInterface);
        connection.releaseInterface(controlInterface);
        connection = null;
      }
    }

    @Override
    public UsbDeviceConnection getConnection() {
      return connection;
    }

    @Override
    public UsbEndpoint getReadEndpoint() {
      return readEndpoint;
    }
  }
}
