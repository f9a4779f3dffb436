package com.lorbetro.astal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.webkit.ValueCallback;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startLoadsThePageHandsItTheBridgeAndTellsItInsetsAndResume() throws Exception {
    Page page = new Page();
    assertEquals("file:///android_asset/index.html", shadowOf(page.webView).getLastLoadedUrl());
    assertNotNull(page.bridge);
    shadowOf(page.webView).performSuccessfulPageLoadClientCallbacks();
    assertTrue(page.last(), page.last().contains("--safe-top") && page.last().contains("--safe-bottom"));
    page.controller.pause().resume();
    assertEquals("window.onAppResume&&window.onAppResume()", page.last());
  }

  @Test
  public void backAsksThePageAndClosesUnlessItHandledIt() {
    Page page = new Page();
    page.activity.onBackPressed();
    assertTrue(page.last().contains("window.astalBack"));
    ValueCallback<String> answer = shadowOf(page.webView).getLastEvaluatedJavascriptCallback();
    answer.onReceiveValue("\"handled\"");
    assertFalse(page.activity.isFinishing());
    answer.onReceiveValue("\"no\"");
    assertTrue(page.activity.isFinishing());
  }

  @Test
  public void deviceIdIsTheLastTwelveOfAndroidIdAndCopies() {
    Page page = new Page();
    Settings.Secure.putString(page.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    assertEquals("D56D-682E-549C", page.bridge.deviceId());
    page.bridge.copy(page.bridge.deviceId());
    ClipboardManager cb = (ClipboardManager) page.activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("D56D-682E-549C", cb.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test
  public void activationRefusesWrongAndEmptyCodes() {
    Page page = new Page();
    assertEquals(-1, page.bridge.activate("ASP-2222-ABCD-EF12", "Mona", "0100"));
    assertEquals(-1, page.bridge.activate("", "Mona", "0100"));
    assertFalse(page.bridge.isActivated());
    assertEquals(0, page.bridge.daysLeft());
    assertEquals("", page.bridge.userName());
    String id = page.bridge.deviceId();
    assertEquals(-1, MainActivity.verifyKey("ASP-2222-ABCD", id));
    assertFalse(MainActivity.isLegacyKey("ASP-2222-ABCD", id));
    for (String outside : new String[] {"O222", "0222", "1222", "I222"}) {
      assertEquals(outside, -1, MainActivity.expFromCode(outside));
      assertEquals(outside, -1, MainActivity.verifyKey("ASP-" + outside + "-ABCD-EF12", id));
    }
  }

  @Test
  public void deviceModelVersionAndOpenUrl() {
    ShadowBuild.setManufacturer("samsung");
    ShadowBuild.setModel("galaxy a54");
    Page page = new Page();
    assertEquals("Samsung Galaxy A54", page.bridge.deviceModel());
    assertEquals("2.35", page.bridge.version());
    page.bridge.openUrl("http://10.0.0.5:631/");
    Intent view = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("http://10.0.0.5:631/", view.getDataString());
  }

  @Test
  public void whatsappOpensTheInstalledOneOrSaysNoneIs() {
    Page page = new Page();
    page.bridge.whatsapp("my id: D56D", "+20 100-200");
    assertEquals("window.waNotInstalled&&window.waNotInstalled()", page.last());
    PackageInfo business = new PackageInfo();
    business.packageName = "com.whatsapp.w4b";
    shadowOf(page.activity.getPackageManager()).installPackage(business);
    page.bridge.whatsapp("my id: D56D", "+20 100-200");
    Intent send = shadowOf(page.activity).getNextStartedActivity();
    assertEquals("whatsapp://send?phone=20100200&text=my%20id%3A%20D56D", send.getDataString());
    assertEquals("com.whatsapp.w4b", send.getPackage());
  }

  @Test
  public void thePageShipsAsAnAsset() throws Exception {
    try (InputStream in = new Page().activity.getAssets().open("index.html")) {
      String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(html.contains("Android.activate(") && html.contains("window.astalBack"));
    }
  }
}
