/*
 * Sets up what every Robolectric test here shares. It supplies a shadow that reports WebView load
 * progress as complete, a registered WebView package so the launcher activity can start, and a
 * hand-built WebResourceRequest so tests can call the client's callbacks directly. Tests call
 * launch() first and then reach the bridge, the WebView and its client through the returned
 * activity.
 */
package com.ralviza.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: does the device's part alone and launches MainActivity under Robolectric. Tests
 * use the same device part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launch.EngineWebView.class)
public class Launch {

  /** The WebView engine's part: every page it reports finished has fully loaded. */
  @Implements(WebView.class)
  public static class EngineWebView extends ShadowWebView {
    @Implementation
    protected int getProgress() {
      return 100;
    }
  }

  /** Installs a WebView package, as a device has one, and starts the launcher activity. */
  static MainActivity launch() {
    // Must be registered before setupActivity, because the activity is created, started and
    // resumed inside that call and any query for the current WebView package happens then.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // setupActivity drives the lifecycle synchronously, so the returned activity already holds its
    // bridge and WebView.
    return Robolectric.setupActivity(MainActivity.class);
  }

  /** A request as the engine hands it to the WebView's client. */
  static WebResourceRequest request(String url, String method, boolean mainFrame) {
    // The URL is parsed again on each getUrl call. isRedirect and hasGesture are always false, and
    // the headers are always empty, so only url, method and frame vary between requests.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return method; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  /**
   * Prints instead of asserting, so it fails only if launching or a lookup throws; a missing
   * client would fail with a NullPointerException.
   */
  @Test
  public void start() {
    WebView webView = launch().getBridge().getWebView();
    System.out.println("WebView sent to: " + shadowOf(webView).getLastLoadedUrl());
    System.out.println("WebViewClient: " + shadowOf(webView).getWebViewClient().getClass().getName());
  }
}
