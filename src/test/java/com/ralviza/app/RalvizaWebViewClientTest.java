/*
 * Feeds failure callbacks straight into the installed client and advances the main looper's clock
 * to observe the retry policy through the last URL the WebView loaded. A failed main-frame GET is
 * retried once after 800 ms, and a repeat failure opens the error page with the failed URL
 * encoded. POSTs and non-web URLs skip the retry. Subresource failures, aborted loads and HTTP
 * errors are ignored.
 */
package com.ralviza.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RalvizaWebViewClientTest {
  /**
   * The query string makes the error page's encoding of "?" and "=" visible.
   */
  private static final String PAGE = "https://bajk.si/de/routes?a=1";
  private static final String ERROR_PAGE = "https://localhost/error.html";
  private static final String REFUSED = "net::ERR_CONNECTION_REFUSED";
  private WebView webView;
  private WebViewClient client;

  @Before
  public void launch() {
    webView = Launch.launch().getBridge().getWebView();
    client = shadowOf(webView).getWebViewClient();
  }

  /** Reports a failed request as the engine does, then lets the given time pass. */
  private String fail(String url, String method, boolean mainFrame, String description, long millis) {
    client.onReceivedError(webView, Launch.request(url, method, mainFrame), new WebResourceError() {
      public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
      public CharSequence getDescription() { return description; }
    });
    // idleFor moves the paused looper's clock forward and runs tasks that fall due, including a
    // delayed retry.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    return shadowOf(webView).getLastLoadedUrl();
  }

  @Test
  public void aFailedGetIsRetriedOnceThenOpensTheErrorPageUntilTheWindowIsOver() {
    // At 799 ms the retry is not yet due, so the start page from launch is still the last URL.
    assertEquals("https://localhost", fail(PAGE, "GET", true, REFUSED, 799));
    // One more millisecond reaches 800 ms, and the retry reloads PAGE.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    String errorPage = ERROR_PAGE + "?url=https%3A%2F%2Fbajk.si%2Fde%2Froutes%3Fa%3D1";
    // A second failure inside the window opens the error page at once; then 14,200 ms pass,
    // bringing the total since the first failure to 15,000 ms.
    assertEquals(errorPage, fail(PAGE, "GET", true, REFUSED, 14_200));
    // By then the window is over, so this failure counts as a first one again and is retried after
    // 800 ms.
    assertEquals(PAGE, fail(PAGE, "GET", true, REFUSED, 800));
  }

  @Test
  public void postsAndNonWebUrlsOpenTheErrorPageAtOnce() {
    // With a 0 ms idle the error page is already loaded, showing that POST skips the retry; plain
    // http keeps its url parameter.
    assertEquals(ERROR_PAGE + "?url=http%3A%2F%2Fbajk.si%2Fform", fail("http://bajk.si/form", "POST", true, "", 0));
    // A file: URL gets the bare error page with no url parameter.
    assertEquals(ERROR_PAGE, fail("file:///sdcard/a.html", "GET", true, "", 0));
  }

  @Test
  public void subresourceFailuresAbortedLoadsAndHttpErrorsChangeNothing() {
    // Each wait exceeds the 800 ms retry delay, so any scheduled retry would have changed the last
    // URL.
    fail(PAGE, "GET", false, REFUSED, 1000);
    fail(PAGE, "GET", true, "net::ERR_ABORTED", 1000);
    client.onReceivedHttpError(webView, Launch.request(PAGE, "GET", true),
      new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
  }
}
