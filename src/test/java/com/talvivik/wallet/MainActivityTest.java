package com.talvivik.wallet;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.view.WindowManager;

import org.junit.Test;

public class MainActivityTest extends BridgeTest {
  @Test public void startsSecureBridgeWithPlugin() {
    assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    assertNotNull(activity.getBridge().getPlugin("TalvivikSecure"));
  }
}
