/*
 * Registers the serial plugin before the bridge activity's own onCreate runs, so the bridge loads
 * it.
 */
package br.com.belralin.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(BelralinSerialPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
