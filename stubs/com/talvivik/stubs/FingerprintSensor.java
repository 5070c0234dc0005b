/*
 * Lets a test answer a BiometricPrompt by hand, as a finger or a cancel.
 */
package com.talvivik.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.BiometricPrompt.AuthenticationCallback;
import android.hardware.biometrics.BiometricPrompt.AuthenticationResult;
import android.hardware.biometrics.BiometricPrompt.CryptoObject;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the fingerprint sensor, for tests: a shadow of the platform's BiometricPrompt that
 * hands back the CryptoObject it was given when a finger is placed.
 */
@Implements(BiometricPrompt.class)
public class FingerprintSensor {
  private static Consumer<Boolean> pending;

  /**
   * The cancellation signal is ignored, so cancelling does not end the prompt as it would on a
   * device.
   */
  @Implementation protected void authenticate(CryptoObject crypto, CancellationSignal cancel, Executor executor, AuthenticationCallback callback) {
    pending = finger -> executor.execute(() -> {
      if (finger) callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(AuthenticationResult.class,
          ClassParameter.from(CryptoObject.class, crypto), ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
      else callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
    });
  }

  public static boolean isShowing() {
    return pending != null;
  }

  /** Places a finger, or cancels the prompt as its "Use PIN" button does. */
  public static void respond(boolean finger) {
    Consumer<Boolean> answer = pending;
    pending = null;
    answer.accept(finger);
  }
}
