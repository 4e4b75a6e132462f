/*
 * Drives the RalvizaShell plugin through the same JavaScript interface a page uses. call() posts a
 * plugin message, waits for the bridge's queued work, runs the main looper and returns the last
 * script evaluated in the WebView, which carries the answer. The tests cover how haptic styles map
 * to feedback constants, and how the locale is taken from finished page URLs.
 */
package com.ralviza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launch.EngineWebView.class)
public class RalvizaShellPluginTest {
  private Bridge bridge;
  private WebView webView;

  @Before
  public void launch() {
    bridge = Launch.launch().getBridge();
    webView = bridge.getWebView();
  }

  /** Posts a plugin call as a page does and returns the answer sent back to the page. */
  private String call(String method, String options) throws InterruptedException {
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
      "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"RalvizaShell\",\"methodName\":\""
        + method + "\",\"options\":" + options + "}");
    // bridge.execute queues the countdown behind work already queued on the bridge. Waiting up to
    // five seconds keeps the read below from running too early, and a timeout fails the assertion.
    CountDownLatch handled = new CountDownLatch(1);
    bridge.execute(handled::countDown);
    assertTrue(handled.await(5, TimeUnit.SECONDS));
    // Robolectric's paused main looper runs posted tasks only when idled, so anything the plugin
    // posted back runs here, before the evaluated script is read.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  /**
   * The style doubles as the assertion message, so a failure names the style whose feedback
   * differed.
   */
  private void assertHaptic(String style, int feedback) throws InterruptedException {
    assertTrue(call("haptic", "{\"style\":\"" + style + "\"}").contains("\"success\":true"));
    assertEquals(style, feedback, shadowOf(webView).lastHapticFeedbackPerformed());
  }

  /**
   * The shadow only records loadUrl, so the client's onPageFinished is invoked by hand, as the
   * engine would after a load.
   */
  private void finishPage(String url) {
    webView.loadUrl(url);
    shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
  }

  private void assertLocale(String locale) throws InterruptedException {
    assertTrue(call("getLocale", "{}").contains("\"locale\":\"" + locale + "\""));
  }

  @Test
  public void hapticPerformsTheStylesFeedbackOnTheWebViewAndResolves() throws Exception {
    // Each style maps to one constant, and the unmatched "unknown" falls back to VIRTUAL_KEY.
    assertHaptic("heavy", HapticFeedbackConstants.LONG_PRESS);
    assertHaptic("medium", HapticFeedbackConstants.CONTEXT_CLICK);
    assertHaptic("selection", HapticFeedbackConstants.CLOCK_TICK);
    assertHaptic("success", HapticFeedbackConstants.CONFIRM);
    assertHaptic("error", HapticFeedbackConstants.REJECT);
    assertHaptic("unknown", HapticFeedbackConstants.VIRTUAL_KEY);
  }

  @Test
  public void getLocaleReturnsTheCodeOfTheLastPageOnTheAppsDomains() throws Exception {
    // No page has finished yet, so the answer holds an empty locale.
    assertLocale("");
    // A subdomain counts, and the first path segment "DE" is answered in lower case as "de".
    finishPage("https://shop.bajk.si/DE/routes");
    assertLocale("de");
  }

  @Test
  public void otherDomainsUnlistedCodesAndBarePathsKeepTheEarlierLocale() throws Exception {
    // Sets "it" first, so any later change would show in the final assertion.
    finishPage("https://ralviza.com/it");
    // In order, the cases are a foreign domain, a host that merely ends in bajk.si, an unlisted
    // code, a path with no segment, and a non-web URL; none may replace "it".
    for (String url : new String[] {
      "https://example.com/en/", "https://notbajk.si/en/", "https://bajk.si/xx/", "https://bajk.si/", "about:blank" }) {
      finishPage(url);
    }
    assertLocale("it");
  }
}
