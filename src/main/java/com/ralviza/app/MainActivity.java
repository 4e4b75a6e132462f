/*
 * Registers the shell plugin before super.onCreate builds the bridge, then swaps in the retrying
 * WebView client.
 */
package com.ralviza.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(RalvizaShellPlugin.class);
    super.onCreate(savedInstanceState);
    bridge.setWebViewClient(new RalvizaWebViewClient(bridge));
  }
}
