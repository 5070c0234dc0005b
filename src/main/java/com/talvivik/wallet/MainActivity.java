/*
 * Starts the Capacitor bridge with the secure-storage plugin, blocks screenshots of the window and
 * disables WebView debugging.
 */
package com.talvivik.wallet;

import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate, which builds the bridge.
    registerPlugin(TalvivikSecurePlugin.class);
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    WebView.setWebContentsDebuggingEnabled(false);
  }
}
