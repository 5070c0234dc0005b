/*
 * Drives MainActivity under Robolectric and reaches its TalvivikSecure plugin only through the
 * Capacitor bridge, as the web layer would. Each call posts a JSON message to the WebView's
 * androidBridge interface with a new callback id, then polls the WebView's last evaluated
 * JavaScript until it changes and parses the object inside fromNative(...). The stub keystore is
 * emptied before each activity starts, and a biometric prompt must be seen showing in
 * FingerprintSensor before a test answers it. Stored entries are read back from shared preferences
 * to check that no secret is kept in plain text.
 */
package com.talvivik.wallet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.util.Base64;
import android.view.WindowManager;

import com.getcapacitor.MessageHandler;
import com.talvivik.stubs.AndroidKeyStore;
import com.talvivik.stubs.FingerprintSensor;

import java.security.KeyStore;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as a phone does and calls its plugin through the bridge as the web layer does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Options for enableBiometrics; the same PIN must come back from unlockBiometrics.
   */
  private static final String PIN = "{\"password\":\"4321\"}";
  private MainActivity activity;
  /**
   * The last evaluated JavaScript already seen, so answer() can tell when a newer one arrives.
   */
  private String lastAnswer;
  /**
   * Raised before each post, so every message gets its own callback id and every answer differs
   * from the one before.
   */
  private int callbacks;

  @Before public void start() {
    // The stub keeps keys in a static map, so it is reset here to stop keys leaking between tests.
    AndroidKeyStore.install();
    // Capacitor reads the device's WebView package at start.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // setup() takes the activity through create, start and resume, which loads the bridge and its
    // plugins.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private void post(String method, String options) {
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    // Captured before posting, so an answer that arrives fast still counts as new.
    lastAnswer = webView.getLastEvaluatedJavascript();
    ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\",\"callbackId\":\""
        + ++callbacks + "\",\"pluginId\":\"TalvivikSecure\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
  }

  /** Waits for the answer that the bridge evaluates in the WebView: window.Capacitor.fromNative({...}). */
  private JSONObject answer() throws Exception {
    // Answers carry their callback id, so two answers in a row never compare equal.
    waitFor(() -> !Objects.equals(lastAnswer, shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript()));
    lastAnswer = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    // Keeps the text between the first '(' and the last ')', so
    // "window.Capacitor.fromNative({...})" gives "{...}".
    return new JSONObject(lastAnswer.substring(lastAnswer.indexOf('(') + 1, lastAnswer.lastIndexOf(')')));
  }

  private JSONObject set(String value) throws Exception {
    return call("set", "{\"value\":\"" + value + "\"}");
  }

  private Object vault() throws Exception {
    // An empty vault answers JSONObject.NULL here, as the remove test expects.
    return call("get", "{}").getJSONObject("data").get("value");
  }

  private JSONObject call(String method, String options) throws Exception {
    post(method, options);
    return answer();
  }

  private static String error(JSONObject answer) throws Exception {
    return answer.getJSONObject("error").getString("message");
  }

  /** Plugin methods run on Capacitor's own thread. */
  private void waitFor(BooleanSupplier done) throws InterruptedException {
    // At most 500 rounds of 10 ms, about five seconds; on timeout it returns quietly and the
    // assertion that follows fails instead.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      // Runs tasks queued on the main looper, which Robolectric otherwise holds while plugin code
      // runs on another thread.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  private SharedPreferences store() {
    // Mode 0 is MODE_PRIVATE.
    return activity.getSharedPreferences("talvivik.encrypted", 0);
  }

  private boolean storedPlain(String name, String plain) {
    // Entries hold two parts split by ':'; the second is Base64-decoded and searched for the
    // secret. The entry must exist, or this throws.
    return new String(Base64.decode(store().getString(name, null).split(":")[1], 0)).contains(plain);
  }

  private void enrolStrongBiometric(boolean enrolled) {
    ShadowBiometricManager manager = Shadow.extract(activity.getSystemService(BiometricManager.class));
    manager.setCanAuthenticate(enrolled);
    manager.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
  }

  private JSONObject prompt(String method, String options, boolean finger) throws Exception {
    post(method, options);
    // respond() needs a pending prompt, so it waits for the plugin to start one first.
    waitFor(FingerprintSensor::isShowing);
    FingerprintSensor.respond(finger);
    return answer();
  }

  @Test public void startsSecureBridgeWithPlugin() {
    assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    assertNotNull(activity.getBridge().getPlugin("TalvivikSecure"));
  }

  @Test public void vaultSetThenGetAnswersTheValueStoredEncrypted() throws Exception {
    set("seed words");
    assertEquals("seed words", vault());
    assertFalse(storedPlain("vault", "seed words"));
  }

  @Test public void vaultSetRefusesMissingOrOversizedValue() throws Exception {
    assertEquals("Invalid encrypted vault.", error(call("set", "{}")));
    // The limit is 20,000 characters: one more is refused, exactly that many is stored.
    assertEquals("Invalid encrypted vault.", error(set("a".repeat(20_001))));
    assertTrue(set("a".repeat(20_000)).getBoolean("success"));
  }

  @Test public void changedVaultCannotBeOpened() throws Exception {
    set("seed words");
    String[] stored = store().getString("vault", null).split(":");
    // Swaps the first Base64 character of the second part ('A' becomes 'B', anything else becomes
    // 'A'), so "Qx3..." is stored as "Ax3...".
    store().edit().putString("vault", stored[0] + (stored[1].startsWith("A") ? ":B" : ":A") + stored[1].substring(1)).commit();
    assertEquals("Secure storage could not be opened. Restore using your recovery phrase.", error(call("get", "{}")));
  }

  @Test public void vaultRemoveClearsVaultAndKeys() throws Exception {
    set("seed words");
    call("remove", "{}");
    assertEquals(JSONObject.NULL, vault());
    KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
    assertFalse(keys.containsAlias("talvivik.vault.key"));
  }

  @Test public void biometricsEnableUnlockAndDisable() throws Exception {
    enrolStrongBiometric(true);
    prompt("enableBiometrics", PIN, true);
    assertFalse(storedPlain("biometric", "4321"));
    assertEquals("4321", prompt("unlockBiometrics", "{}", true).getJSONObject("data").get("password"));
    // Invalidates the key bound to earlier enrolments; enabling again must still succeed with a
    // new key.
    AndroidKeyStore.enrolNewBiometric();
    assertTrue(prompt("enableBiometrics", PIN, true).getBoolean("success"));
    call("disableBiometrics", "{}");
    assertEquals("Biometric unlock is not available. Use your PIN.", error(call("unlockBiometrics", "{}")));
  }

  @Test public void biometricsRefusedWithoutPinOrEnrolment() throws Exception {
    assertEquals("PIN required.", error(call("enableBiometrics", "{}")));
    enrolStrongBiometric(false);
    assertEquals("Set up a strong fingerprint or face lock in Android settings first.", error(call("enableBiometrics", PIN)));
  }

  @Test public void biometricsOnePromptAtATime() throws Exception {
    enrolStrongBiometric(true);
    post("enableBiometrics", PIN);
    waitFor(FingerprintSensor::isShowing);
    // A second prompt is refused at once while the first still shows, so this answer comes back
    // without a finger.
    assertEquals("Authentication is already in progress.", error(call("unlockBiometrics", "{}")));
    FingerprintSensor.respond(false);
    // The cancelled enable's answer is still to come; answer() waits past the refusal recorded
    // just above.
    assertEquals("Biometric authentication cancelled or unavailable. Use your PIN.", error(answer()));
    // Once a prompt is answered, a new one can start.
    assertTrue(prompt("enableBiometrics", PIN, true).getBoolean("success"));
  }
}
