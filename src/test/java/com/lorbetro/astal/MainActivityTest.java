package com.lorbetro.astal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
