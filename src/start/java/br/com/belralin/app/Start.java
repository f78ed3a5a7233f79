/*
 * Boots MainActivity under Robolectric, takes the bridge's androidBridge JavaScript interface, and
 * posts plugin calls to it in the JSON that the web side sends. The WebViewReplies shadow catches
 * each script the app runs back into the WebView and queues its payload in REPLIES. Callers run
 * launch() first, then post() or call(), use pump() to run work queued on the plugin and main
 * loopers, and use reply() to wait for the answer that carries a given callbackId. Prompts are
 * never answered on their own: answerPermissions and answerUsbPermission stand in for the user,
 * and start calls both on every tick of its wait.
 */
package br.com.belralin.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric as Android would and stands in for its web part, through the
 * bridge's androidBridge interface. {@code mvn test -Dtest=Start -Dcalls=FILE} posts the calls of
 * FILE ([{"method", "options"}]) to echoing devices, allows each prompt and prints the replies.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  /** The replies and events sent to the WebView that no one took yet. */
  public static final List<JSObject> REPLIES = new ArrayList<>();
  public ActivityController<MainActivity> controller;
  public MainActivity activity;
  private MessageHandler androidBridge;
  /**
   * The prompt last answered. getLastRequestedPermission keeps returning a request after it has
   * been answered, so without this record every tick of a wait would answer it again.
   */
  private PermissionsRequest answered;
  private int callbacks;

  @Test
  public void start() throws Exception {
    // Address 2 gives deviceId 1 * 1000 + 2 = 1002. The adapter is not permitted, so its usbOpen
    // raises a permission prompt that the loop below allows.
    UsbDevice adapter = SerialDevices.plugUsb(2, "CDC serial adapter", false, SerialDevices.cdcAcm());
    SerialDevices.echo(SerialDevices.pairBluetooth(
        "00:11:22:33:44:55", "SPP echo", BluetoothDevice.DEVICE_TYPE_CLASSIC));
    launch();
    // The calls system property must name the file. Without it, Paths.get gets null and throws
    // before any call is posted.
    JSONArray calls = new JSONArray(Files.readString(Paths.get(System.getProperty("calls"))));
    for (int i = 0; i < calls.length(); i++) {
      String method = calls.getJSONObject(i).getString("method");
      String options = calls.getJSONObject(i).optString("options", "{}");
      System.out.println("> " + method + " " + options);
      post(method, options);
      // 1.5 s for the reply and for the events that the call brings.
      for (long end = System.nanoTime() + 1_500_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
        // Each answer does nothing when no prompt is open or the open one was already answered, so
        // both can run on every 10 ms tick.
        answerPermissions(true);
        answerUsbPermission(adapter, true);
        pump();
        // Replies are printed and cleared on each tick, so each is printed once. The window is
        // always waited out in full, so events that follow the reply are caught as well.
        REPLIES.forEach(reply -> System.out.println("< " + reply));
        REPLIES.clear();
      }
      // The USB echo reads the connection that usbOpen made. UsbHost.connection gives null until
      // openDevice has been recorded, so the echo can start only after an open that reached it.
      if ("usbOpen".equals(method) && UsbHost.connection(adapter) != null) {
        SerialDevices.echo(adapter);
      }
    }
    controller.pause().stop().destroy();
    pump();
    REPLIES.forEach(reply -> System.out.println("< " + reply));
  }

  /** Launches MainActivity on a host whose WebView is current. */
  public void launch() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    // REPLIES is static and outlives a test, so it is emptied before each launch.
    REPLIES.clear();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    androidBridge = (MessageHandler) shadowOf(activity.getBridge().getWebView())
        .getJavascriptInterface("androidBridge");
  }

  /** Posts a call (options: a JSON object) as native-bridge.js does; returns its callbackId. */
  public String post(String method, String options) throws Exception {
    String callbackId = String.valueOf(++callbacks);
    // The options are parsed here, so malformed JSON throws before anything is posted. org.json
    // also takes the short forms the tests use, unquoted keys and single-quoted strings, and sends
    // them on as normal JSON.
    androidBridge.postMessage(new JSONObject().put("callbackId", callbackId)
        .put("pluginId", "BelralinSerial").put("methodName", method)
        .put("options", new JSONObject(options)).toString());
    return callbackId;
  }

  /** Runs the plugin thread, then the main thread, until each is idle. */
  public void pump() {
    // Background loopers go first, so whatever they post to the main looper runs in the same pump.
    // Loopers whose threads have ended are skipped.
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
        shadowOf(looper).idle();
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The reply to the call (for addListener, its next event), waiting up to 10 s for it. */
  public JSObject reply(String callbackId) throws Exception {
    for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(5)) {
      pump();
      for (JSObject reply : REPLIES) {
        if (callbackId.equals(reply.getString("callbackId"))) {
          // The reply is removed so that the next wait on the same callbackId, as for a listener's
          // events, gets the following reply. The method returns at once, so the list is never
          // walked after the removal.
          REPLIES.remove(reply);
          return reply;
        }
      }
    }
    throw new AssertionError("No reply to call " + callbackId);
  }

  /**
   * Posts and then waits. Nothing is answered during the wait, so a call that raises a prompt
   * needs post(), pump(), an answer and then reply().
   */
  public JSObject call(String method, String options) throws Exception {
    return reply(post(method, options));
  }

  /** The data of the reply to the call (for addListener, of its next event), as JSON. */
  public String data(String callbackId) throws Exception {
    return reply(callbackId).getJSObject("data").toString();
  }

  /** The message of a rejected call. */
  public static String error(JSObject reply) {
    return reply.getJSObject("error").getString("message");
  }

  /** Answers the activity's last permission prompt, as a user who allows or denies. */
  public void answerPermissions(boolean allow) {
    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    if (request == null || request == answered) {
      return;
    }
    answered = request;
    int[] results = new int[request.requestedPermissions.length];
    Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    if (allow) {
      // Granting in the shadow application too makes later permission checks see the grant. A
      // denial leaves the recorded state as it is.
      shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
    }
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
  }

  /** Answers an open USB permission prompt for the device, as the system does for the user. */
  public void answerUsbPermission(UsbDevice device, boolean allow) throws Exception {
    // FLAG_NO_CREATE only looks up a PendingIntent that matches this action, package and request
    // code 0, and gives null when there is none. So a prompt counts as open only if the app made
    // one.
    PendingIntent prompt = PendingIntent.getBroadcast(activity, 0,
        new Intent("br.com.belralin.app.USB_PERMISSION").setPackage(activity.getPackageName()),
        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    if (prompt != null) {
      // The manager's permission is set before the broadcast, so a check the app makes on
      // receiving it agrees with the extra.
      shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, allow);
      prompt.send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
          .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow));
      // Cancelling removes the pending intent, so the next lookup gives null and the same prompt
      // is not answered twice.
      prompt.cancel();
    }
  }

  /** Takes each reply that the app sends to its WebView, as the web part would get it. */
  @Implements(WebView.class)
  public static class WebViewReplies extends ShadowWebView {
    private static final String PREFIX = "window.Capacitor.fromNative(";

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      super.evaluateJavascript(script, callback);
      try {
        if (script.startsWith(PREFIX)) {
          // Strips the prefix and the final ")": "window.Capacitor.fromNative({...})" yields
          // "{...}".
          REPLIES.add(new JSObject(script.substring(PREFIX.length(), script.length() - 1)));
        }
      } catch (JSONException e) {
        throw new AssertionError(e);
      }
    }
  }
}
