/*
 * Checks that launching loads the local start URL through the app's own WebViewClient and that
 * this client serves the bundled start and error pages when asked. Page bodies are fetched by
 * calling shouldInterceptRequest directly.
 */
package com.ralviza.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Sends a main-frame GET and reads the whole body as UTF-8; a null response for an unserved URL
   * makes getData throw, which fails the test.
   */
  private static String page(WebViewClient client, WebView webView, String url) throws Exception {
    return new String(
      client.shouldInterceptRequest(webView, Launch.request(url, "GET", true)).getData().readAllBytes(), UTF_8);
  }

  @Test
  public void launchOpensTheBundledStartPageThroughTheAppsClient() throws Exception {
    MainActivity activity = Launch.launch();
    WebView webView = activity.getBridge().getWebView();
    // The load target has no trailing slash, while the request below asks for the root path "/".
    assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
    WebViewClient client = shadowOf(webView).getWebViewClient();
    assertTrue(client instanceof RalvizaWebViewClient);

    assertTrue(page(client, webView, "https://localhost/").contains("url=https://bajk.si/"));
    // The url parameter is percent-encoded the same way the client encodes it when it opens its
    // error page.
    String errorPage = page(client, webView, activity.getBridge().getErrorUrl() + "?url=https%3A%2F%2Fbajk.si%2F");
    assertTrue(errorPage.contains("could not be loaded"));
    // open throws IOException if the asset is absent, so this line alone asserts that the bridge
    // script is packaged.
    activity.getAssets().open("native-bridge.js").close();
  }
}
