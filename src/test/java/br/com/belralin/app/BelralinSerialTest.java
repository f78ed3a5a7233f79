package br.com.belralin.app;

import static br.com.belralin.app.Start.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import java.io.DataInputStream;
import java.io.InputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The web part's jobs, through MainActivity and the bridge, on stand-in devices. */
@RunWith(RobolectricTestRunner.class)
public class BelralinSerialTest {
  /**
   * deviceId 1003 is bus 1 times 1000 plus address 3, the adapter that launch() plugs in.
   */
  private static final String USB_OPEN = "{deviceId: 1003}";
  private static final String BT_OPEN = "{address: '00:11:22:33:44:55'}";
  /**
   * The Base64 form of the 8 bytes "Belralin", which the tests read back from the port.
   */
  private static final String WRITE = "{data: 'QmVscmFsaW4='}";
  private final Start app = new Start();
  private UsbDevice adapter;
  private BluetoothSocket socket;

  @Before
  public void launch() throws Exception {
    adapter = SerialDevices.plugUsb(3, "Adapter", true, SerialDevices.cdcAcm());
    // The tests feed and read this socket as the one that the app's btOpen connects through.
    socket = SerialDevices.socket(SerialDevices.pairBluetooth(
        "00:11:22:33:44:55", "Printer", BluetoothDevice.DEVICE_TYPE_CLASSIC));
    app.launch();
    // Granted up front so that Bluetooth calls raise no prompt; asksBluetoothPermission takes it
    // away again.
    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
  }

  private static String read8(InputStream sent) throws Exception {
    byte[] bytes = new byte[8];
    // readFully blocks until all 8 bytes have come and throws EOFException if the stream ends
    // first.
    new DataInputStream(sent).readFully(bytes);
    return new String(bytes);
  }

  private void broadcast(String action, UsbDevice device) {
    app.activity.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
  }

  @Test
  public void startsWithThePluginAndItsUsbReceiver() {
    assertNotNull(app.activity.getBridge().getPlugin("BelralinSerial"));
    assertEquals(1, shadowOf(app.activity.getApplication())
        .getReceiversForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).size());
  }

  @Test
  public void listsSerialAdaptersOnly() throws Exception {
    // This device has a HID interface and no CDC ones, so the prober skips it. The listed adapter
    // shows vendorId 0x2341 = 9025 and productId 0x40 + 3 = 67.
    SerialDevices.plugUsb(4, "Keyboard", true,
        new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_HID, 0, 0));
    assertEquals("{\"devices\":[{\"deviceId\":1003,\"vendorId\":9025,\"productId\":67,"
        + "\"name\":\"Adapter\",\"driver\":\"CdcAcm\"}]}", app.data(app.post("usbList", "{}")));
  }

  @Test
  public void opensAnAdapter() throws Exception {
    assertEquals("usb", app.call("usbOpen", "{deviceId: 1003, baudRate: 115200}")
        .getJSObject("data").getString("transport"));
  }

  @Test
  public void asksUsbPermissionOneRequestAtATime() throws Exception {
    UsbDevice other = SerialDevices.plugUsb(5, "Other", false, SerialDevices.cdcAcm());
    // Pumped so that the call reaches its USB permission prompt and leaves it open.
    String denied = app.post("usbOpen", "{deviceId: 1005}");
    app.pump();
    // A second request while one is open is rejected at once, so call() can wait for it without an
    // answer.
    assertEquals("Ja existe um pedido de permissao USB aberto",
        error(app.call("usbOpen", "{deviceId: 1005}")));
    app.answerUsbPermission(other, false);
    assertEquals("Permissao USB negada", error(app.reply(denied)));
    // After the denial a new request may open, and allowing it lets the open succeed.
    String granted = app.post("usbOpen", "{deviceId: 1005}");
    app.pump();
    app.answerUsbPermission(other, true);
    assertTrue(app.reply(granted).getBool("success"));
  }

  @Test
  public void usbOpenRejectsWithoutAKnownDevice() throws Exception {
    assertEquals("deviceId obrigatorio", error(app.call("usbOpen", "{}")));
    assertEquals("Dispositivo USB nao encontrado (desconectado?)",
        error(app.call("usbOpen", "{deviceId: 1009}")));
  }

  @Test
  public void writesToTheOpenPort() throws Exception {
    app.call("usbOpen", USB_OPEN);
    assertTrue(app.call("write", WRITE).getBool("success"));
    assertEquals("Belralin", read8(shadowOf(UsbHost.connection(adapter)).getOutgoingDataStream()));
    // With USB still open, btOpen makes the socket the port that write goes to.
    app.call("btOpen", BT_OPEN);
    assertTrue(app.call("write", WRITE).getBool("success"));
    assertEquals("Belralin", read8(shadowOf(socket).getOutputStreamSink()));
  }

  @Test
  public void sendsReceivedBytesAsDataEvents() throws Exception {
    // Added before the open so that no bytes are missed.
    String data = app.post("addListener", "{eventName: 'data'}");
    app.call("usbOpen", USB_OPEN);
    // The 8 bytes fill the 8-byte bulk IN packet that each read asks for, so they come back as one
    // read and one event.
    shadowOf(UsbHost.connection(adapter)).writeIncomingData("Belralin".getBytes());
    assertEquals("{\"data\":\"QmVscmFsaW4=\"}", app.data(data));
    app.call("btOpen", BT_OPEN);
    shadowOf(socket).getInputStreamFeeder().write("Belralin".getBytes());
    // Flushed so that the app's read sees the bytes at once rather than after the pipe's wait.
    shadowOf(socket).getInputStreamFeeder().flush();
    assertEquals("{\"data\":\"QmVscmFsaW4=\"}", app.data(data));
  }

  @Test
  public void setsSignalsOnAnOpenPort() throws Exception {
    app.call("usbOpen", USB_OPEN);
    assertTrue(app.call("setSignals", "{dataTerminalReady: false}").getBool("success"));
  }

  @Test
  public void reportsAttachAndDetachOfTheOpenDevice() throws Exception {
    String attached = app.post("addListener", "{eventName: 'usbAttached'}");
    String disconnect = app.post("addListener", "{eventName: 'disconnect'}");
    // Address 6 gives deviceId 1006 and productId 0x40 + 6 = 70, as the attach event reports.
    UsbDevice other = SerialDevices.plugUsb(6, "Other", true, SerialDevices.cdcAcm());
    broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, other);
    assertEquals("{\"deviceId\":1006,\"vendorId\":9025,\"productId\":70,\"name\":\"Other\"}",
        app.data(attached));
    app.call("usbOpen", USB_OPEN);
    // Detaching a device other than the open one leaves the port open, as the successful write
    // shows.
    broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, other);
    assertTrue(app.call("write", WRITE).getBool("success"));
    // Detaching the open adapter closes the port and raises a disconnect event with reason
    // usb_detached.
    broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, adapter);
    assertEquals("{\"reason\":\"usb_detached\"}", app.data(disconnect));
    assertEquals("Porta fechada", error(app.call("write", WRITE)));
  }

  @Test
  public void reportsUsbErrorWhenReadsFail() throws Exception {
    String disconnect = app.post("addListener", "{eventName: 'disconnect'}");
    app.call("usbOpen", USB_OPEN);
    // A pipe breaks once the thread that wrote to it has ended.
    Thread feeder = new Thread(() -> shadowOf(UsbHost.connection(adapter)).writeIncomingData(new byte[1]));
    feeder.start();
    feeder.join();
    // The read that fails on the broken pipe ends the port with reason usb_error.
    assertEquals("{\"reason\":\"usb_error\"}", app.data(disconnect));
  }

  @Test
  public void listsPairedClassicAndDualDevices() throws Exception {
    // This device has no name, so the list shows its address instead. The LE-only device below is
    // left out, while this dual-mode one is listed.
    SerialDevices.pairBluetooth("00:11:22:33:44:66", null, BluetoothDevice.DEVICE_TYPE_DUAL);
    SerialDevices.pairBluetooth("00:11:22:33:44:77", "Tag", BluetoothDevice.DEVICE_TYPE_LE);
    assertEquals("{\"devices\":[{\"address\":\"00:11:22:33:44:55\",\"name\":\"Printer\"},"
        + "{\"address\":\"00:11:22:33:44:66\",\"name\":\"00:11:22:33:44:66\"}]}",
        app.data(app.post("btList", "{}")));
  }

  /** Capacitor asks again only while the permission was not denied for good. */
  @Test
  public void asksBluetoothPermission() throws Exception {
    // Denied so that btList must ask; the prompt is pumped open and then allowed.
    shadowOf(app.activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    String allowed = app.post("btList", "{}");
    app.pump();
    app.answerPermissions(true);
    assertTrue(app.reply(allowed).getBool("success"));
    // Denied again, and this time the prompt is refused, so btList is rejected.
    shadowOf(app.activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    String denied = app.post("btList", "{}");
    app.pump();
    app.answerPermissions(false);
    assertEquals("Permissao de Bluetooth negada", error(app.reply(denied)));
  }

  @Test
  public void btListRejectsWhenBluetoothIsOff() throws Exception {
    shadowOf(SerialDevices.bluetoothAdapter()).setEnabled(false);
    assertEquals("Bluetooth desligado", error(app.call("btList", "{}")));
  }

  @Test
  public void opensSpp() throws Exception {
    assertEquals("{\"transport\":\"bluetooth\",\"address\":\"00:11:22:33:44:55\",\"name\":\"Printer\"}",
        app.data(app.post("btOpen", BT_OPEN)));
  }

  @Test
  public void btOpenRejectsAndStaysClosed() throws Exception {
    assertEquals("address obrigatorio", error(app.call("btOpen", "{}")));
    assertEquals("Falha ao conectar no Bluetooth: nope is not a valid Bluetooth address",
        error(app.call("btOpen", "{address: 'nope'}")));
    // Holds the socket's connect so that close can run while btOpen is still connecting. Once
    // released, the late connect is rejected as cancelled and leaves the port closed.
    shadowOf(socket).blockConnect();
    String late = app.post("btOpen", BT_OPEN);
    app.call("close", "{}");
    shadowOf(socket).unblockConnect();
    assertEquals("Falha ao conectar no Bluetooth: conexao cancelada", error(app.reply(late)));
    socket.close();
    assertEquals("Falha ao conectar no Bluetooth: socket closed", error(app.call("btOpen", BT_OPEN)));
    assertEquals("Porta fechada", error(app.call("write", WRITE)));
  }

  @Test
  public void reportsALostLink() throws Exception {
    String disconnect = app.post("addListener", "{eventName: 'disconnect'}");
    app.call("btOpen", BT_OPEN);
    shadowOf(socket).getInputStreamFeeder().close();
    assertEquals("{\"reason\":\"bluetooth_lost\"}", app.data(disconnect));
  }

  @Test
  public void closesWithoutAnEvent() throws Exception {
    app.post("addListener", "{eventName: 'disconnect'}");
    app.call("btOpen", BT_OPEN);
    assertTrue(app.call("close", "{}").getBool("success"));
    assertEquals("Porta fechada", error(app.call("write", WRITE)));
    // The listener is still added, yet nothing has come after pumping: close sends no disconnect
    // event.
    app.pump();
    assertTrue(Start.REPLIES.isEmpty());
  }

  @Test
  public void reportsDestroyWithAPortOpen() throws Exception {
    String disconnect = app.post("addListener", "{eventName: 'disconnect'}");
    app.call("btOpen", BT_OPEN);
    // Ending the activity with a port open emits disconnect with reason destroy.
    app.controller.pause().stop().destroy();
    assertEquals("{\"reason\":\"destroy\"}", app.data(disconnect));
  }
}
