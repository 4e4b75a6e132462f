/*
 * Gives the web app two native calls: haptic maps a style name to a haptic feedback constant and
 * fires it on the UI thread, and getLocale returns the locale last stored in private preferences.
 * load attaches a page-load listener that passes each finished page's URL to rememberLocale.
 * rememberLocale writes a locale only for known domains and codes. The two paths share state only
 * through that one preference key.
 */
package com.ralviza.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Native helpers for the web app: haptic feedback and the last seen locale.
 */
@CapacitorPlugin(name = "RalvizaShell")
public class RalvizaShellPlugin extends Plugin {
  private static final String PREFS = "ralviza_shell";
  private static final String LOCALE_KEY = "locale";
  /**
   * These are the accepted codes; a first path segment outside this set, such as "es", leaves the
   * stored locale unchanged.
   */
  private static final Set<String> LOCALES = new HashSet<>(Arrays.asList(
    "sl", "en", "hr", "bs", "de", "it", "cs", "fr", "hu"));

  /** Records the locale of every page the WebView finishes loading. */
  @Override
  public void load() {
    // Added once the bridge is built, since its builder replaces the listener list after load().
    bridge.executeOnMainThread(() -> bridge.addWebViewListener(new WebViewListener() {
      @Override
      public void onPageLoaded(WebView webView) {
        // getUrl can return null, which rememberLocale ignores.
        rememberLocale(webView.getUrl());
      }
    }));
  }

  /** Stores the first path segment as locale for pages on the app's own domains. */
  private void rememberLocale(String url) {
    if (url == null) return;
    Uri uri = Uri.parse(url);
    // A URL without a host, such as a data URL, yields an empty host that matches neither domain.
    String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
    boolean ours = false;
    for (String domain : new String[] { "bajk.si", "ralviza.com" }) {
      if (host.equals(domain) || host.endsWith("." + domain)) ours = true;
    }
    if (!ours) return;

    List<String> segments = uri.getPathSegments();
    if (segments.isEmpty()) return;
    String locale = segments.get(0).toLowerCase(Locale.ROOT);
    // apply updates the in-memory values at once, so a getLocale right after sees the new locale.
    if (LOCALES.contains(locale)) prefs().edit().putString(LOCALE_KEY, locale).apply();
  }

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
  }

  @PluginMethod
  public void haptic(PluginCall call) {
    // Maps the requested style to a WebView haptic feedback constant.
    String style = call.getString("style", "light");
    int feedback;
    switch (style) {
      case "heavy":
        feedback = HapticFeedbackConstants.LONG_PRESS;
        break;
      case "medium":
        feedback = HapticFeedbackConstants.CONTEXT_CLICK;
        break;
      case "selection":
        feedback = HapticFeedbackConstants.CLOCK_TICK;
        break;
      case "success":
        // CONFIRM and REJECT need API 30; older devices fall back to older constants.
        feedback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
          ? HapticFeedbackConstants.CONFIRM
          : HapticFeedbackConstants.VIRTUAL_KEY;
        break;
      case "warning":
      case "error":
        feedback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
          ? HapticFeedbackConstants.REJECT
          : HapticFeedbackConstants.LONG_PRESS;
        break;
      default:
        // Covers "light", the default when no style is given, and any unknown name.
        feedback = HapticFeedbackConstants.VIRTUAL_KEY;
        break;
    }

    // The lambda needs an effectively final copy; the call resolves only after the feedback runs
    // on the UI thread.
    final int resolved = feedback;
    getActivity().runOnUiThread(() -> {
      bridge.getWebView().performHapticFeedback(resolved);
      call.resolve();
    });
  }

  @PluginMethod
  public void getLocale(PluginCall call) {
    JSObject data = new JSObject();
    // Resolves with an empty string until some page has stored a locale.
    data.put("locale", prefs().getString(LOCALE_KEY, ""));
    call.resolve(data);
  }
}
