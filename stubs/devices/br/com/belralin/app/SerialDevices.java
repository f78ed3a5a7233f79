// Stand-in devices for the app under Robolectric (test scope): USB adapters on the host's bus and
// paired Bluetooth devices, made through Robolectric's shadows. An echo sends back what it gets.
package br.com.belralin.app;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

public final class SerialDevices {
  private SerialDevices() {}

  /** A CDC ACM adapter's interfaces: communication, and data with bulk IN (8-byte packets), OUT. */
  public static UsbInterface[] cdcAcm() {
    UsbInterface data = new UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
    data.setEndpoints(new UsbEndpoint[] {
        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 8, 0),
        new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
    return new UsbInterface[] {new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_COMM, 2, 1), data};
  }

  /** Plugs a USB device in at /dev/bus/usb/001/ADDRESS, so its id is 1000 + address. */
  public static UsbDevice plugUsb(int address, String product, boolean permitted,
      UsbInterface... interfaces) {
    UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
    configuration.setInterfaces(interfaces);
    UsbDevice device = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", address),
        0x2341, 0x0040 + address, 0, 0, 0, "Belralin", product, "1.0",
        new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
        .build(new IUsbSerialReader.Stub() {
          @Override
          public String getSerial(String packageName) {
            return "SN" + address;
          }
        });
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))
        .addOrUpdateUsbDevice(device, permitted);
    return device;
  }

  /** Pairs a Bluetooth device of the given type (BluetoothDevice.DEVICE_TYPE_*). */
  public static BluetoothDevice pairBluetooth(String address, String name, int type) {
    BluetoothAdapter adapter = bluetoothAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice device = adapter.getRemoteDevice(address);
    shadowOf(device).setName(name);
    shadowOf(device).setType(type);
    Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
    bonded.add(device);
    shadowOf(adapter).setBondedDevices(bonded);
    return device;
  }

  public static BluetoothAdapter bluetoothAdapter() {
    return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class)
        .getAdapter();
  }

  /** The socket that an RFCOMM connect to the device gets. */
  public static BluetoothSocket socket(BluetoothDevice device) throws IOException {
    return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
  }

  /** Sends back on bulk IN what the app writes on bulk OUT of the adapter's open connection. */
  public static void echo(UsbDevice adapter) {
    UsbDeviceConnection connection = UsbHost.connection(adapter);
    echo(shadowOf(connection).getOutgoingDataStream(), shadowOf(connection)::writeIncomingData);
  }

  /** Sends back what the app writes to the device's socket. */
  public static void echo(BluetoothDevice device) throws IOException {
    ShadowBluetoothSocket socket = shadowOf(socket(device));
    echo(socket.getOutputStreamSink(), socket.getInputStreamFeeder()::write);
  }

  private interface Sink {
    void send(byte[] bytes) throws IOException;
  }

  private static void echo(InputStream received, Sink sender) {
    Thread echo = new Thread(() -> {
      byte[] buffer = new byte[1024];
      try {
        // Polls: a pipe's reader waits up to a second for bytes that were written unflushed.
        while (true) {
          if (received.available() > 0) {
            sender.send(Arrays.copyOf(buffer, received.read(buffer)));
          } else {
            Thread.sleep(10);
          }
        }
      } catch (IOException | InterruptedException ended) {
        // The pipe broke: nothing more comes.
      }
    }, "echo");
    echo.setDaemon(true);
    echo.start();
  }
}
