// Replacement for usb-serial-for-android, which no registry here serves: only what the app calls.
package com.hoho.android.usbserial.util;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbRequest;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** Reads an open port's bulk IN on its own thread and hands each read to a listener. */
public class SerialInputOutputManager implements Runnable {
  public interface Listener {
    void onNewData(byte[] data);

    void onRunError(Exception e);
  }

  private final UsbSerialPort port;
  private final Listener listener;
  private UsbRequest request;
  private volatile boolean running;

  public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
    this.port = port;
    this.listener = listener;
  }

  /** Queues reads from now on, so no byte the device sends after start() is missed. */
  public void start() {
    request = new UsbRequest();
    request.initialize(port.getConnection(), port.getReadEndpoint());
    running = true;
    new Thread(this, "SerialInputOutputManager").start();
  }

  /** Ends the reads; the listener hears of no error. */
  public void stop() {
    running = false;
    request.close();
  }

  @Override
  public void run() {
    UsbDeviceConnection connection = port.getConnection();
    // Each read asks one packet of the endpoint's size, as a bulk IN transfer is made of.
    ByteBuffer buffer = ByteBuffer.allocate(port.getReadEndpoint().getMaxPacketSize());
    try {
      while (running) {
        buffer.clear();
        if (!request.queue(buffer) || connection.requestWait() != request) {
          throw new IOException("USB read failed");
        }
        if (running && buffer.position() > 0) {
          listener.onNewData(Arrays.copyOf(buffer.array(), buffer.position()));
        }
      }
    } catch (IOException | RuntimeException e) {
      if (running) {
        running = false;
        listener.onRunError(e);
      }
    }
  }
}
