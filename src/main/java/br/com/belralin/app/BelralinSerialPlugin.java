/*
 * Gives the JavaScript side one serial channel at a time, either a USB-serial port or a Bluetooth
 * Classic RFCOMM socket, and moves raw bytes as base64 strings. Open requests first pass a
 * permission step (a USB permission broadcast held through pendingUsbOpen, or a Capacitor
 * permission callback for Bluetooth) and then reach doUsbOpen or doBtOpen, which each call
 * closeAll before opening. Bytes read by the USB I/O manager or the Bluetooth reader thread go out
 * through emitData as "data" events, while write and setSignals act on whichever transport fields
 * are set. closeAll is the one teardown path, shared by close, device detach, read errors and
 * destroy. The btAttempt counter lets a connect still running in the background notice that it was
 * superseded.
 */
package br.com.belralin.app;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Bridge genérica de serial para o Belralin no celular.
 *
 * Só conhece BYTES + QUAL CAMINHO (USB device id / endereço Bluetooth SPP).
 *
 * Métodos (camelCase, ponte Capacitor):
 *   USB:  usbList      → { devices: [{deviceId, vendorId, productId, name, driver}] }
 *         usbOpen{deviceId, baudRate}   (pede permissão se precisar)
 *   BT:   btList       → { devices: [{address, name}] }   (só emparelhados)
 *         btOpen{address}
 *   Comuns: write{data}, setSignals{dataTerminalReady, requestToSend},
 *           close → fecha o canal ativo
 *
 * Eventos (notifyListeners):
 *   data{ data }            → bytes recebidos (base64)
 *   usbAttached{ deviceId, vendorId, productId, name }
 *   disconnect{ reason }    → USB desplugou / BT caiu / erro
 */
@CapacitorPlugin(
    name = "BelralinSerial",
    permissions = {
        @Permission(strings = {
            "android.permission.BLUETOOTH_CONNECT"
        }, alias = "bluetooth"),
        @Permission(strings = {
            "android.permission.BLUETOOTH"
        }, alias = "bluetoothLegacy")
    }
)
public class BelralinSerialPlugin extends Plugin {

  // The intent built in usbOpen is limited to this app's package and the receiver is registered as
  // not exported, so the permission result comes back only to this receiver.
  private static final String ACTION_USB_PERMISSION = "br.com.belralin.app.USB_PERMISSION";
  // Passed to usbPort.write; a write that cannot finish in this many milliseconds fails and write
  // rejects the call.
  private static final int USB_WRITE_TIMEOUT_MS = 2000;
  // UUID do serviço SPP.
  private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  // ---- estado da conexão ativa (no máximo uma: USB OU BT) ----
  private UsbSerialPort usbPort;
  private UsbDeviceConnection usbConnection;
  private SerialInputOutputManager usbIo;
  // Holds -1 while no USB port is open; the detach handler compares the detached device's id with
  // it.
  private int usbDeviceId = -1;

  private BluetoothSocket btSocket;
  private OutputStream btOut;
  // Kept only so closeAll can interrupt it; the blocking read is ended by closing the socket.
  private Thread btReader;
  // Bumped by closeAll, so a Bluetooth connect that ends after a close or another open is dropped.
  private int btAttempt;

  // ---- pedido de permissão USB em andamento ----
  private PluginCall pendingUsbOpen;

  // Registered in load and unregistered in handleOnDestroy.
  private BroadcastReceiver usbReceiver;

  @Override
  public void load() {
    // One receiver serves three actions: the permission reply, device attach and device detach.
    usbReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (ACTION_USB_PERMISSION.equals(action)) {
          boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
          // device may be null here; onUsbPermissionResult rejects the pending call in that case.
          onUsbPermissionResult(device, granted);
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) && device != null) {
          notifyListeners("usbAttached", describeUsb(device));
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) && device != null) {
          // Se é o dispositivo da conexão atual, derruba (não aguarda erro de I/O).
          if (usbPort != null && device.getDeviceId() == usbDeviceId) {
            // Detaching some other USB device leaves the open port alone, because only a matching
            // usbDeviceId closes it.
            closeAll("usb_detached");
          }
        }
      }
    };
    IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_USB_PERMISSION);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    ContextCompat.registerReceiver(getContext(), usbReceiver, filter,
        ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  @Override
  protected void handleOnDestroy() {
    // Runs before unregistering, so JS gets a "destroy" disconnect event if a channel was still
    // open.
    closeAll("destroy");
    if (usbReceiver != null) {
      try {
        // The IllegalArgumentException that unregisterReceiver throws for a receiver that is not
        // registered is swallowed.
        getContext().unregisterReceiver(usbReceiver);
      } catch (IllegalArgumentException ignored) {
      }
      usbReceiver = null;
    }
  }

  // =========================================================================
  // USB
  // =========================================================================

  private UsbManager usbManager() {
    return (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
  }

  private JSObject describeUsb(UsbDevice d) {
    JSObject o = new JSObject();
    o.put("deviceId", d.getDeviceId());
    o.put("vendorId", d.getVendorId());
    o.put("productId", d.getProductId());
    String name = d.getProductName();
    // Falls back to the system device name when the device reports no product name.
    o.put("name", name != null ? name : d.getDeviceName());
    return o;
  }

  @PluginMethod
  public void usbList(PluginCall call) {
    // Only devices the default prober matches to a driver are listed; other USB devices are left
    // out.
    List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager());
    JSArray arr = new JSArray();
    for (UsbSerialDriver d : drivers) {
      JSObject o = describeUsb(d.getDevice());
      // The driver label is the class name minus "SerialDriver", so CdcAcmSerialDriver is shown as
      // "CdcAcm".
      o.put("driver", d.getClass().getSimpleName().replace("SerialDriver", ""));
      arr.put(o);
    }
    JSObject ret = new JSObject();
    ret.put("devices", arr);
    call.resolve(ret);
  }

  @PluginMethod
  public void usbOpen(PluginCall call) {
    Integer wanted = call.getInt("deviceId");
    if (wanted == null) {
      call.reject("deviceId obrigatorio");
      return;
    }
    // Probes again by id, so an id from an older usbList whose device was unplugged is rejected
    // here.
    UsbSerialDriver driver = findUsbDriver(wanted);
    if (driver == null) {
      call.reject("Dispositivo USB nao encontrado (desconectado?)");
      return;
    }
    UsbManager mgr = usbManager();
    if (!mgr.hasPermission(driver.getDevice())) {
      // Only one permission request may be pending; a second call is rejected instead of replacing
      // the first.
      if (pendingUsbOpen != null) {
        call.reject("Ja existe um pedido de permissao USB aberto");
        return;
      }
      pendingUsbOpen = call;
      // Keeps the call alive after this method returns, so the permission broadcast can resolve it
      // later.
      call.setKeepAlive(true);
      Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(getContext().getPackageName());
      // On Android 12 and later a PendingIntent must state its mutability, and the system needs a
      // mutable one to add the device and granted extras to the broadcast.
      int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
      PendingIntent pi = PendingIntent.getBroadcast(getContext(), 0, intent, flags);
      mgr.requestPermission(driver.getDevice(), pi);
      return; // resolve no callback de permissão
    }
    doUsbOpen(call, driver);
  }

  private void onUsbPermissionResult(UsbDevice device, boolean granted) {
    // The pending call is taken and cleared first, so a later broadcast that arrives with no
    // request waiting is ignored.
    PluginCall call = pendingUsbOpen;
    pendingUsbOpen = null;
    if (call == null) return;
    call.setKeepAlive(false);
    if (!granted || device == null) {
      call.reject("Permissao USB negada");
      return;
    }
    // Looks the driver up by the device in the broadcast, which must still be present after the
    // dialog.
    UsbSerialDriver driver = findUsbDriver(device.getDeviceId());
    if (driver == null) {
      call.reject("Dispositivo USB sumiu durante a permissao");
      return;
    }
    doUsbOpen(call, driver);
  }

  private UsbSerialDriver findUsbDriver(int deviceId) {
    List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager());
    for (UsbSerialDriver d : drivers) {
      if (d.getDevice().getDeviceId() == deviceId) return d;
    }
    return null;
  }

  private void doUsbOpen(PluginCall call, UsbSerialDriver driver) {
    // Uma conexão por vez: fecha qualquer anterior antes de abrir a nova.
    closeAll(null);
    // Uses 9600 baud when baudRate is missing.
    int baud = call.getInt("baudRate", 9600);
    UsbDeviceConnection connection = usbManager().openDevice(driver.getDevice());
    if (connection == null) {
      call.reject("Nao foi possivel abrir o dispositivo USB");
      return;
    }
    // Only the first port is used, even on devices whose driver exposes several.
    UsbSerialPort port = driver.getPorts().get(0);
    try {
      port.open(connection);
      // Fixed at 8 data bits, 1 stop bit and no parity; only the baud rate can be chosen.
      port.setParameters(baud, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
      try {
        // Asserts DTR and RTS when opening; drivers that throw UnsupportedOperationException still
        // open normally.
        port.setDTR(true);
        port.setRTS(true);
      } catch (UnsupportedOperationException ignored) {
      }
    } catch (IOException e) {
      // If open or setParameters fails, the port and connection are released here and the plugin
      // fields stay unset.
      try { port.close(); } catch (IOException ignored) {}
      connection.close();
      call.reject("Falha ao abrir porta USB: " + e.getMessage());
      return;
    }

    // The fields are set only after the port opened, so a failed open leaves the plugin closed.
    usbPort = port;
    usbConnection = connection;
    usbDeviceId = driver.getDevice().getDeviceId();

    usbIo = new SerialInputOutputManager(port, new SerialInputOutputManager.Listener() {
      @Override
      public void onNewData(byte[] data) {
        emitData(data, data.length);
      }

      @Override
      public void onRunError(Exception e) {
        // Erro de I/O = dispositivo saiu → derruba tudo e avisa o JS.
        if (usbPort != null) {
          // A read error while a port is active is reported as "usb_error" and tears everything
          // down.
          closeAll("usb_error");
        }
      }
    });
    // Reading runs on the manager's own thread, so onNewData and onRunError are called off the
    // caller's thread.
    usbIo.start();

    // Resolves with the same fields as a usbList entry, without driver and with transport "usb".
    JSObject ret = describeUsb(driver.getDevice());
    ret.put("transport", "usb");
    call.resolve(ret);
  }

  // =========================================================================
  // Bluetooth Classic (SPP)
  // =========================================================================

  private BluetoothAdapter btAdapter() {
    BluetoothManager mgr = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
    // Returns null when there is no Bluetooth service; callers treat that as a device without
    // Bluetooth.
    return mgr != null ? mgr.getAdapter() : null;
  }

  private String btAlias() {
    // Android 12 and later need the runtime BLUETOOTH_CONNECT permission, while older versions use
    // the legacy BLUETOOTH alias.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "bluetooth" : "bluetoothLegacy";
  }

  /**
   * Garante a permissão de Bluetooth. Se ainda não concedida, pede via o
   * callback anotado e retorna false; o caller deve abortar e o callback continua.
   */
  private boolean ensureBtPermission(PluginCall call, String callbackName) {
    if (getPermissionState(btAlias()) == PermissionState.GRANTED) {
      return true;
    }
    // Capacitor later calls the method named by callbackName with the same call, whether the user
    // granted or denied.
    requestPermissionForAlias(btAlias(), call, callbackName);
    return false;
  }

  @PluginMethod
  public void btList(PluginCall call) {
    if (!ensureBtPermission(call, "btListPermsCallback")) return;
    doBtList(call);
  }

  @PermissionCallback
  private void btListPermsCallback(PluginCall call) {
    // The callback runs after denial too, so the state has to be checked again here.
    if (getPermissionState(btAlias()) != PermissionState.GRANTED) {
      call.reject("Permissao de Bluetooth negada");
      return;
    }
    doBtList(call);
  }

  @SuppressLint("MissingPermission")
  private void doBtList(PluginCall call) {
    BluetoothAdapter adapter = btAdapter();
    if (adapter == null) {
      call.reject("Este aparelho nao tem Bluetooth");
      return;
    }
    if (!adapter.isEnabled()) {
      call.reject("Bluetooth desligado");
      return;
    }
    JSArray arr = new JSArray();
    for (BluetoothDevice d : adapter.getBondedDevices()) {
      // Devices that report LE-only are skipped because SPP needs Classic; dual-mode and unknown
      // types are still listed.
      if (d.getType() == BluetoothDevice.DEVICE_TYPE_LE) continue; // só Classic/dual
      JSObject o = new JSObject();
      o.put("address", d.getAddress());
      o.put("name", d.getName() != null ? d.getName() : d.getAddress());
      arr.put(o);
    }
    JSObject ret = new JSObject();
    ret.put("devices", arr);
    call.resolve(ret);
  }

  @PluginMethod
  public void btOpen(PluginCall call) {
    String address = call.getString("address");
    // The address is checked before the permission, so a call without an address fails without a
    // prompt.
    if (address == null) {
      call.reject("address obrigatorio");
      return;
    }
    if (!ensureBtPermission(call, "btOpenPermsCallback")) return;
    doBtOpen(call);
  }

  @PermissionCallback
  private void btOpenPermsCallback(PluginCall call) {
    if (getPermissionState(btAlias()) != PermissionState.GRANTED) {
      call.reject("Permissao de Bluetooth negada");
      return;
    }
    doBtOpen(call);
  }

  @SuppressLint("MissingPermission")
  private void doBtOpen(PluginCall call) {
    BluetoothAdapter adapter = btAdapter();
    if (adapter == null || !adapter.isEnabled()) {
      call.reject("Bluetooth indisponivel ou desligado");
      return;
    }
    // Read again from the call because this method is also reached from the permission callback.
    String address = call.getString("address");
    closeAll(null);
    // closeAll has just incremented btAttempt, so this value is current; any later close or open
    // changes it. Example: after closeAll btAttempt is 4, so attempt is 4; a close during
    // connect() makes it 5, and the check below drops the socket.
    int attempt = btAttempt;

    // connect() bloqueia → tudo na worker thread, resolve do mesmo jeito.
    new Thread(() -> {
      BluetoothSocket socket = null;
      try {
        // A malformed address makes getRemoteDevice throw IllegalArgumentException, which the
        // catch below turns into a rejection.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        adapter.cancelDiscovery(); // benéfico p/ conexão de dados
        socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        socket.connect(); // bloqueia até conectar ou falhar
        InputStream in = socket.getInputStream();
        // this is the plugin instance here, the same monitor as the synchronized closeAll, so the
        // attempt check and the field setup cannot interleave with a close.
        synchronized (this) {
          // Fields are set only after connect() succeeds. A failed or dropped attempt leaves the
          // plugin closed.
          if (attempt != btAttempt) throw new IOException("conexao cancelada");
          btSocket = socket;
          btOut = socket.getOutputStream();
          startBtReader(socket, in);
        }

        JSObject ret = new JSObject();
        ret.put("transport", "bluetooth");
        ret.put("address", address);
        ret.put("name", device.getName() != null ? device.getName() : address);
        // Resolves from the worker thread, after the reader has started.
        call.resolve(ret);
      } catch (IOException | IllegalArgumentException e) {
        if (socket != null) {
          // On failure, including a cancelled attempt, the socket this thread made is closed,
          // since it was never stored in btSocket.
          try { socket.close(); } catch (IOException ignored) {}
        }
        call.reject("Falha ao conectar no Bluetooth: " + e.getMessage());
      }
    }, "belralin-bt-connect").start();
  }

  private void startBtReader(BluetoothSocket socket, InputStream in) {
    btReader = new Thread(() -> {
      // Each read fills at most 1024 bytes; emitData copies out only the n bytes that were read.
      byte[] buf = new byte[1024];
      try {
        while (!Thread.currentThread().isInterrupted()) {
          int n = in.read(buf);
          // A negative count means end of stream, and the reader stops as it would on a read
          // error.
          if (n < 0) break;
          if (n > 0) emitData(buf, n);
        }
      } catch (IOException ignored) {
        // socket fechado / conexão caiu
      }
      // Só reporta a queda se esta ainda é a conexão ativa (não foi fechada
      // manualmente por close()/outro open()).
      if (btSocket == socket) {
        // closeAll sets btSocket to null before closing the socket, so a reader woken by a manual
        // close fails this test and sends no event.
        closeAll("bluetooth_lost");
      }
    }, "belralin-bt-reader");
    btReader.start();
  }

  // =========================================================================
  // Comuns
  // =========================================================================

  private void emitData(byte[] data, int len) {
    // Copies only when the buffer is partly filled, for example 10 bytes out of 1024. The base64
    // string is built before this returns, so the reader can reuse its buffer.
    byte[] slice = (len == data.length) ? data : Arrays.copyOf(data, len);
    JSObject ev = new JSObject();
    ev.put("data", Base64.encodeToString(slice, Base64.NO_WRAP));
    notifyListeners("data", ev);
  }

  @PluginMethod
  public void write(PluginCall call) {
    String data64 = call.getString("data");
    if (data64 == null) {
      call.reject("data obrigatorio");
      return;
    }
    try {
      // Invalid base64 throws IllegalArgumentException, and the catch reports it as a write
      // failure.
      byte[] bytes = Base64.decode(data64, Base64.DEFAULT);
      // USB is checked first; since every open calls closeAll, only one of the two transports is
      // set at a time.
      if (usbPort != null) {
        usbPort.write(bytes, USB_WRITE_TIMEOUT_MS);
      } else if (btOut != null) {
        btOut.write(bytes);
        btOut.flush();
      } else {
        call.reject("Porta fechada");
        return;
      }
      call.resolve();
    } catch (IOException | IllegalArgumentException e) {
      call.reject("Falha ao escrever: " + e.getMessage());
    }
  }

  @PluginMethod
  public void setSignals(PluginCall call) {
    // Sinais DTR/RTS só fazem sentido em USB-serial; no Bluetooth é no-op.
    if (usbPort == null) {
      call.resolve();
      return;
    }
    try {
      // Only keys present in the call change a line; a missing key leaves that signal as it was.
      if (call.getData().has("dataTerminalReady")) {
        usbPort.setDTR(call.getBoolean("dataTerminalReady", false));
      }
      if (call.getData().has("requestToSend")) {
        usbPort.setRTS(call.getBoolean("requestToSend", false));
      }
      call.resolve();
    } catch (IOException | UnsupportedOperationException e) {
      call.reject("Falha em setSignals: " + e.getMessage());
    }
  }

  @PluginMethod
  public void close(PluginCall call) {
    // An explicit close passes no reason, so JS gets no disconnect event for it.
    closeAll(null);
    call.resolve();
  }

  /** Fecha tudo. Se havia algo aberto, avisa o JS com `reason` (evento disconnect). */
  private synchronized void closeAll(String reason) {
    // Taken before teardown, since the fields are cleared below.
    boolean wasOpen = (usbPort != null) || (btSocket != null);
    // Incremented even when nothing is open, which also cancels a Bluetooth connect still running.
    btAttempt++;

    if (usbIo != null) {
      // The I/O manager is stopped before its port is closed.
      usbIo.stop();
      usbIo = null;
    }
    if (usbPort != null) {
      try { usbPort.close(); } catch (IOException ignored) {}
      usbPort = null;
    }
    if (usbConnection != null) {
      usbConnection.close();
      usbConnection = null;
    }
    usbDeviceId = -1;

    BluetoothSocket s = btSocket;
    // Cleared before the socket is closed, which lets the reader thread see that it no longer owns
    // the active socket.
    btSocket = null;
    btOut = null;
    if (s != null) {
      try { s.close(); } catch (IOException ignored) {}
    }
    if (btReader != null) {
      btReader.interrupt();
      btReader = null;
    }

    // The event goes out only when a channel was open and a reason was given.
    if (wasOpen && reason != null) {
      JSObject ev = new JSObject();
      ev.put("reason", reason);
      notifyListeners("disconnect", ev);
    }
  }
}
