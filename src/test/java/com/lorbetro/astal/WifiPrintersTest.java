package com.lorbetro.astal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WifiPrintersTest {
  /** The printer list a window.onPrinters(json, done) script hands the page. */
  private static JSONArray printers(String script) throws Exception {
    String json = (String) new JSONTokener(script.substring(script.indexOf('(') + 1, script.lastIndexOf(','))).nextValue();
    return new JSONArray(json);
  }

  @Before
  public void onlyTheTestNetwork() throws Exception {
    // The sweep runs only in the test network namespace (src/test/netns): nothing else may answer it.
    Set<String> interfaces = new TreeSet<>();
    for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) interfaces.add(ni.getName());
    assertEquals(Set.of("lo", "v0", "v1"), interfaces);
  }

  @Test
  public void scanListsThePrinterOfTheTestNetwork() throws Exception {
    try (StandIn printer = new StandIn("stubs/printer/Printer.java", "10.77.0.9", "631", "Canon G3010 series", "Office")) {
      assertEquals("ready", printer.firstLine);
      Page page = new Page();
      page.bridge.scanPrinters();
      List<String> sent = page.await("10.77.0.9", 15000);
      JSONArray found = printers(sent.get(sent.size() - 1));
      assertEquals(1, found.length());
      JSONObject p = found.getJSONObject(0);
      assertEquals("10.77.0.9", p.getString("ip"));
      assertEquals(631, p.getInt("port"));
      assertEquals("Canon G3010 series", p.getString("model"));
      assertTrue(p.getBoolean("sure"));

      page.bridge.stopScan();
      page.await(null, 500);
      assertTrue(page.last(), page.last().endsWith(",true)"));
    }
  }

  @Test
  public void aScanStartedAgainRunsItsFullTime() {
    List<Boolean> done = new ArrayList<>();
    WifiPrinters scan = new WifiPrinters(RuntimeEnvironment.getApplication(), (json, d) -> done.add(d));
    scan.start();
    scan.stop();
    ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
    done.clear();
    scan.start();
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    assertEquals(List.of(false), done);
    ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
    assertEquals(List.of(false, true), done);
  }
}
