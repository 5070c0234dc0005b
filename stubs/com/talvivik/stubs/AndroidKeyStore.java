/*
 * Keeps AES keys in memory by alias in place of the device keystore, with biometric enrolment
 * counted by hand.
 */
package com.talvivik.stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;

/** Stand-in for the device's "AndroidKeyStore" provider, for tests: keeps AES keys in memory by alias. */
public final class AndroidKeyStore extends Provider {
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();
  private static int enrolments;

  private AndroidKeyStore() {
    super("AndroidKeyStore", "1", "stand-in");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  /** Installs it with no keys, as on a new device. */
  public static void install() {
    KEYS.clear();
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStore());
  }

  /** Enrols a new biometric, which invalidates for good each key bound to the ones before. */
  public static void enrolNewBiometric() {
    enrolments++;
  }

  /** A key bound to the enrolled biometrics; a cipher refuses it once new ones are enrolled. */
  private static final class Bound extends SecretKeySpec {
    private final int enrolment = enrolments;

    Bound(byte[] bytes) { super(bytes, "AES"); }

    /**
     * Returns the raw key bytes, unlike the device keystore, whose keys give null from
     * getEncoded(); here the invalidation error comes only when the bytes are read.
     */
    @Override public byte[] getEncoded() { return enrolment == enrolments ? super.getEncoded() : Bound.<RuntimeException>refuse(); }

    /** Throws the device's checked exception, which getEncoded() does not declare. */
    @SuppressWarnings("unchecked")
    private static <E extends Exception> byte[] refuse() throws E { throw (E) new KeyPermanentlyInvalidatedException(); }
  }

  public static final class Generator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
    @Override protected void engineInit(SecureRandom random) {}
    @Override protected void engineInit(int keySize, SecureRandom random) {}
    @Override protected SecretKey engineGenerateKey() {
      byte[] bytes = new byte[spec.getKeySize() / 8];
      new SecureRandom().nextBytes(bytes);
      SecretKey key = spec.isInvalidatedByBiometricEnrollment() ? new Bound(bytes) : new SecretKeySpec(bytes, "AES");
      KEYS.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }

  /** Keys live in KEYS; the members that the plugin does not call are BouncyCastle's, over an empty store. */
  public static final class Store extends BcKeyStoreSpi.Std {
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
  }
}
