/*
 * Keeps one encrypted vault string and an optional biometric copy of the PIN in private shared
 * preferences for the web layer. Each value is sealed with AES-GCM under its own Android Keystore
 * key and stored as Base64 IV and ciphertext joined by a colon. get and set use the vault key
 * directly. enableBiometrics and unlockBiometrics go through prompt, which readies a cipher on the
 * authentication-bound key and uses it only after the system prompt succeeds.
 */
package com.talvivik.wallet;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Keystore-encrypted storage, storage cleanup, and biometric unlock. */
@CapacitorPlugin(name = "TalvivikSecure")
public class TalvivikSecurePlugin extends Plugin {
  /**
   * Preferences file holding the "vault" and "biometric" entries.
   */
  private static final String STORE = "talvivik.encrypted";
  private static final String VAULT_KEY = "talvivik.vault.key";
  private static final String BIO_KEY = "talvivik.biometric.key";
  /**
   * Held while a biometric prompt is pending; each exit path of prompt and its callbacks releases
   * it.
   */
  private final AtomicBoolean promptBusy = new AtomicBoolean(false);

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
  }

  /**
   * Generates the AES-256 GCM key on first request for the alias, else returns the stored one.
   * With no validity window set, a bound key needs authentication for every use.
   */
  private SecretKey key(String alias, boolean bound) throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    if (!ks.containsAlias(alias)) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .setKeySize(256)
          .setRandomizedEncryptionRequired(true);
      if (bound) builder.setUserAuthenticationRequired(true).setInvalidatedByBiometricEnrollment(true);
      generator.init(builder.build());
      generator.generateKey();
    }
    return (SecretKey) ks.getKey(alias, null);
  }

  private String encode(byte[] value) {
    return Base64.encodeToString(value, Base64.NO_WRAP);
  }

  /**
   * Base64 has no colon, so the first colon splits the parts again. Example: a 12-byte keystore IV
   * gives 16 characters, and 5 plaintext bytes plus a 16-byte tag give 28, so 45 in all.
   */
  private String pack(Cipher cipher, String plaintext) throws Exception {
    byte[] iv = cipher.getIV();
    byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
    return encode(iv) + ":" + encode(ciphertext);
  }

  /**
   * Encryption lets the keystore pick a fresh IV; decryption reads it from packed, which must then
   * be non-null, with a 128-bit tag.
   */
  private Cipher cipher(String alias, boolean bound, int mode, String packed) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    if (mode == Cipher.ENCRYPT_MODE) {
      // A bound key that new biometrics invalidated for good is replaced by a fresh one.
      try { cipher.init(mode, key(alias, bound)); } catch (KeyPermanentlyInvalidatedException e) {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        ks.deleteEntry(alias);
        return cipher(alias, bound, mode, packed);
      }
    }
    else cipher.init(mode, key(alias, bound), new GCMParameterSpec(128, Base64.decode(packed.split(":", 2)[0], Base64.NO_WRAP)));
    return cipher;
  }

  /**
   * GCM checks the tag here, so altered or mismatched data throws instead of returning text.
   */
  private String decrypt(Cipher cipher, String packed) throws Exception {
    return new String(cipher.doFinal(Base64.decode(packed.split(":", 2)[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
  }

  @PluginMethod public void get(PluginCall call) {
    try {
      String packed = prefs().getString("vault", null);
      JSObject result = new JSObject();
      // A missing entry resolves as null; key or decrypt failures reach the reject below.
      result.put("value", packed == null ? JSONObject.NULL : decrypt(cipher(VAULT_KEY, false, Cipher.DECRYPT_MODE, packed), packed));
      call.resolve(result);
    } catch (Exception e) { call.reject("Secure storage could not be opened. Restore using your recovery phrase."); }
  }

  @PluginMethod public void set(PluginCall call) {
    try {
      String value = call.getString("value");
      // The limit counts UTF-16 units, so the UTF-8 plaintext can reach about three times as many
      // bytes.
      if (value == null || value.length() > 20_000) { call.reject("Invalid encrypted vault."); return; }
      String packed = pack(cipher(VAULT_KEY, false, Cipher.ENCRYPT_MODE, null), value);
      // commit writes synchronously and reports failure, which becomes a rejection.
      if (!prefs().edit().putString("vault", packed).commit()) throw new Exception();
      call.resolve();
    } catch (Exception e) { call.reject("Could not save encrypted wallet."); }
  }

  @PluginMethod public void remove(PluginCall call) {
    try {
      // If clearing fails, both keys are kept and the call rejects.
      if (!prefs().edit().clear().commit()) throw new Exception();
      KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
      ks.load(null);
      ks.deleteEntry(VAULT_KEY);
      ks.deleteEntry(BIO_KEY);
      call.resolve();
    } catch (Exception e) { call.reject("Could not remove wallet."); }
  }

  @PluginMethod public void disableBiometrics(PluginCall call) {
    // Drops only the stored PIN copy, asynchronously; the biometric key stays for a later
    // enableBiometrics.
    prefs().edit().remove("biometric").apply();
    call.resolve();
  }

  @PluginMethod public void enableBiometrics(PluginCall call) {
    String password = call.getString("password");
    if (password == null) { call.reject("PIN required."); return; }
    prompt(call, true, password);
  }

  @PluginMethod public void unlockBiometrics(PluginCall call) {
    prompt(call, false, null);
  }

  private void prompt(PluginCall call, boolean enrolment, String password) {
    // A second call while a prompt is pending rejects at once.
    if (!promptBusy.compareAndSet(false, true)) { call.reject("Authentication is already in progress."); return; }
    int allowed = BiometricManager.Authenticators.BIOMETRIC_STRONG;
    if (BiometricManager.from(getContext()).canAuthenticate(allowed) != BiometricManager.BIOMETRIC_SUCCESS) { promptBusy.set(false); call.reject("Set up a strong fingerprint or face lock in Android settings first."); return; }
    try {
      String packed = prefs().getString("biometric", null);
      // Unlocking needs a stored PIN copy; without one the catch below rejects.
      if (!enrolment && packed == null) throw new Exception();
      // A key needing authentication is usable only through a CryptoObject the prompt unlocks, so
      // the cipher is prepared first. On unlock an invalidated key throws here and rejects;
      // enrolment replaces it.
      final Cipher cipher = cipher(BIO_KEY, true, enrolment ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, packed);
      // BiometricPrompt is built and shown on the UI thread; callbacks run on the main executor.
      getActivity().runOnUiThread(() -> {
        BiometricPrompt biometricPrompt = new BiometricPrompt(getActivity(), ContextCompat.getMainExecutor(getContext()), new BiometricPrompt.AuthenticationCallback() {
          @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            promptBusy.set(false);
            try {
              Cipher authenticated = result.getCryptoObject().getCipher();
              if (enrolment) {
                String value = pack(authenticated, password);
                if (!prefs().edit().putString("biometric", value).commit()) throw new Exception();
                call.resolve();
              } else {
                JSObject out = new JSObject();
                out.put("password", decrypt(authenticated, packed));
                call.resolve(out);
              }
            } catch (Exception e) { call.reject("Biometric key is unavailable. Unlock with your PIN and enable biometrics again."); }
          }
          // Also reached when the user taps Use PIN.
          @Override public void onAuthenticationError(int code, CharSequence message) { promptBusy.set(false); call.reject("Biometric authentication cancelled or unavailable. Use your PIN."); }
        });
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
          .setTitle(enrolment ? "Enable Talvivik biometrics" : "Unlock Talvivik")
          .setSubtitle("Confirm on this device")
          .setAllowedAuthenticators(allowed)
          .setNegativeButtonText("Use PIN")
          .build();
        biometricPrompt.authenticate(info, new BiometricPrompt.CryptoObject(cipher));
      });
    } catch (Exception e) { promptBusy.set(false); call.reject("Biometric unlock is not available. Use your PIN."); }
  }
}
