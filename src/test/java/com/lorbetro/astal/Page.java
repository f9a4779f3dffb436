package com.lorbetro.astal;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** MainActivity as its page sees it: the bridge it was handed and the scripts sent back to it. */
final class Page {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView webView;
  final MainActivity.Bridge bridge;

  Page() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    bridge = (MainActivity.Bridge) shadowOf(webView).getJavascriptInterface("Android");
  }

  String last() { return shadowOf(webView).getLastEvaluatedJavascript(); }

  /** Runs the main looper's tasks one by one, collecting each new script, until one holds want or ms pass. */
  List<String> await(String want, long ms) throws InterruptedException {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    List<String> seen = new ArrayList<>();
    String before = last();
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end) {
      if (looper.isIdle()) { Thread.sleep(20); continue; }
      looper.runOneTask();
      String js = last();
      if (js != null && js != before) {
        seen.add(js);
        before = js;
        if (want != null && js.contains(want)) return seen;
      }
    }
    return seen;
  }
}
