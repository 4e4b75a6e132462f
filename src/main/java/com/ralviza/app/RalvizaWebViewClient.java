package com.ralviza.app;

import android.net.Uri;
import android.os.SystemClock;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Retries a failed main-frame HTTP(S) GET once within a time window before
 * falling back to the configured error page.
 */
public class RalvizaWebViewClient extends BridgeWebViewClient {
  private static final long RETRY_DELAY_MS = 800;
  private static final long RETRY_WINDOW_MS = 15_000;

  private final Bridge bridge;
  private String retriedUrl;
  private long retriedAt;

  public RalvizaWebViewClient(Bridge bridge) {
    super(bridge);
    this.bridge = bridge;
  }

  @Override
  public void onReceivedError(
    WebView view,
    WebResourceRequest request,
    WebResourceError error
  ) {
    // Subresource failures trigger neither a retry nor the error page.
    if (!request.isForMainFrame()) return;

    // Aborted loads are ignored.
    CharSequence description = error.getDescription();
    if (description != null && description.toString().contains("ERR_ABORTED")) return;

    Uri uri = request.getUrl();
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
    boolean web = scheme.equals("http") || scheme.equals("https");
    String url = uri.toString();
    long now = SystemClock.elapsedRealtime();
    // The same URL failing again within 15 s of its retry goes to the error page. For example, a
    // failure at 0 s retries at 0.8 s, and another failure at 2 s shows the error page.
    boolean duplicate = url.equals(retriedUrl) && now - retriedAt < RETRY_WINDOW_MS;

    // Only GET is retried, because loadUrl re-issues the request as a GET.
    if (web && "GET".equalsIgnoreCase(request.getMethod()) && !duplicate) {
      retriedUrl = url;
      retriedAt = now;
      view.postDelayed(() -> view.loadUrl(url), RETRY_DELAY_MS);
      return;
    }

    String errorUrl = bridge.getErrorUrl();
    if (errorUrl != null) {
      // Web URLs are passed to the error page as an encoded query parameter.
      view.loadUrl(web ? errorUrl + "?url=" + Uri.encode(url) : errorUrl);
    }
  }

  @Override
  public void onReceivedHttpError(
    WebView webView,
    WebResourceRequest request,
    WebResourceResponse errorResponse
  ) {
    // HTTP error responses are ignored.
  }
}
