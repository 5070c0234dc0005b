package com.talvivik.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;
import com.talvivik.stubs.AndroidKeyStore;

import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as a phone does and calls TalvivikSecure through its bridge as the web layer does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
  protected MainActivity activity;
  private String lastAnswer;
  private int callbacks;

  @Before public void start() {
    AndroidKeyStore.install();
    // Capacitor reads the device's WebView package at start.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  protected void post(String method, String options) {
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    lastAnswer = webView.getLastEvaluatedJavascript();
    ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\",\"callbackId\":\""
        + ++callbacks + "\",\"pluginId\":\"TalvivikSecure\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
  }

  /** Waits for the answer that the bridge evaluates in the WebView: window.Capacitor.fromNative({...}). */
  protected JSONObject answer() throws Exception {
    waitFor(() -> !Objects.equals(lastAnswer, shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript()));
    lastAnswer = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    return new JSONObject(lastAnswer.substring(lastAnswer.indexOf('(') + 1, lastAnswer.lastIndexOf(')')));
  }

  protected JSONObject call(String method, String options) throws Exception {
    post(method, options);
    return answer();
  }

  protected static String error(JSONObject answer) throws Exception {
    return answer.getJSONObject("error").getString("message");
  }

  /** Plugin methods run on Capacitor's own thread; the main looper idles while it works. */
  protected void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }
}
