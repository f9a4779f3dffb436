package com.lorbetro.astal;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host here, Robolectric, and prints what it got going: `mvn -B test -Dtest=StartApp`.
 * With -Dntfy=http://127.0.0.1:PORT/ -Dtopic=TOPIC it reads that message channel as the page does on load.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    String ntfy = System.getProperty("ntfy"), topic = System.getProperty("topic");
    if (ntfy != null) RuntimeEnvironment.getApplication().getSharedPreferences("astal", 0).edit().putString("ntfy", ntfy).commit();
    Page page = new Page();
    System.out.println("WebView loaded: " + shadowOf(page.webView).getLastLoadedUrl());
    System.out.println("bridge Android: " + page.bridge.getClass().getName() + " (device " + page.bridge.deviceId()
        + ", " + page.bridge.deviceModel() + ", version " + page.bridge.version() + ", activated " + page.bridge.isActivated() + ")");
    shadowOf(page.webView).performSuccessfulPageLoadClientCallbacks();
    System.out.println("to the page: " + page.last());
    page.controller.pause().resume();
    System.out.println("to the page: " + page.last());
    if (topic != null) {
      page.bridge.checkAnnouncement(topic, "");
      for (String js : page.await("onAnnouncement", 10000)) System.out.println("to the page: " + js);
    }
  }
}
