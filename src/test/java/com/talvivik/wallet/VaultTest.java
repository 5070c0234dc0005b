package com.talvivik.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.util.Base64;

import java.security.KeyStore;

import org.json.JSONObject;
import org.junit.Test;

public class VaultTest extends BridgeTest {
  private SharedPreferences store() {
    return activity.getSharedPreferences("talvivik.encrypted", 0);
  }

  @Test public void setThenGetAnswersTheValueStoredEncrypted() throws Exception {
    assertEquals(JSONObject.NULL, call("get", "{}").getJSONObject("data").get("value"));
    assertTrue(call("set", "{\"value\":\"seed words\"}").getBoolean("success"));
    assertEquals("seed words", call("get", "{}").getJSONObject("data").get("value"));
    assertFalse(new String(Base64.decode(store().getString("vault", null).split(":")[1], 0)).contains("seed words"));
  }

  @Test public void setRefusesMissingOrOversizedValue() throws Exception {
    assertEquals("Invalid encrypted vault.", error(call("set", "{}")));
    assertEquals("Invalid encrypted vault.", error(call("set", "{\"value\":\"" + "a".repeat(20_001) + "\"}")));
    assertTrue(call("set", "{\"value\":\"" + "a".repeat(20_000) + "\"}").getBoolean("success"));
  }

  @Test public void changedVaultCannotBeOpened() throws Exception {
    call("set", "{\"value\":\"seed words\"}");
    String[] stored = store().getString("vault", null).split(":");
    byte[] ciphertext = Base64.decode(stored[1], Base64.NO_WRAP);
    ciphertext[0] ^= 1;
    store().edit().putString("vault", stored[0] + ":" + Base64.encodeToString(ciphertext, Base64.NO_WRAP)).commit();
    assertEquals("Secure storage could not be opened. Restore using your recovery phrase.", error(call("get", "{}")));
  }

  @Test public void removeClearsVaultAndKeys() throws Exception {
    call("set", "{\"value\":\"seed words\"}");
    assertTrue(call("remove", "{}").getBoolean("success"));
    assertEquals(JSONObject.NULL, call("get", "{}").getJSONObject("data").get("value"));
    KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
    assertFalse(keys.containsAlias("talvivik.vault.key"));
    call("set", "{\"value\":\"new seed\"}");
    assertEquals("new seed", call("get", "{}").getJSONObject("data").get("value"));
  }
}
