// Stand-in for the Android USB host under Robolectric (test scope): device ids and the
// connections that the app opens, which the stand-in devices talk through.
package br.com.belralin.app;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

public final class UsbHost {
  private static final Map<String, UsbDeviceConnection> CONNECTIONS = new HashMap<>();

  private UsbHost() {}

  /** The last connection that the app opened to the device. */
  public static synchronized UsbDeviceConnection connection(UsbDevice device) {
    return CONNECTIONS.get(device.getDeviceName());
  }

  /** Gives each device the id Android gives it: bus * 1000 + address, from /dev/bus/usb/BUS/ADDRESS. */
  @Implements(UsbDevice.class)
  public static class DeviceIds {
    @Implementation
    protected static int native_get_device_id(String name) {
      String[] parts = name.split("/");
      return Integer.parseInt(parts[parts.length - 2]) * 1000
          + Integer.parseInt(parts[parts.length - 1]);
    }
  }

  /** Keeps the connection that each openDevice gives. */
  @Implements(android.hardware.usb.UsbManager.class)
  public static class Manager extends ShadowUsbManager {
    @Override
    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
      UsbDeviceConnection connection = super.openDevice(device);
      synchronized (UsbHost.class) {
        CONNECTIONS.put(device.getDeviceName(), connection);
      }
      return connection;
    }
  }
}
