package com.lorbetro.astal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiPrintersTest {
  /** The printer list a window.onPrinters(json, done) script hands the page. */
  private static JSONArray printers(String script) throws Exception {
    String json = (String) new JSONTokener(script.substring(script.indexOf('(') + 1, script.lastIndexOf(','))).nextValue();
    return new JSONArray(json);
  }

  @Test
  public void scanListsThePrinterOfTheTestNetwork() throws Exception {
    // The sweep runs only in the test network namespace (src/test/netns): nothing else may answer it.
    Set<String> interfaces = new TreeSet<>();
    for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) interfaces.add(ni.getName());
    assertEquals(Set.of("lo", "v0", "v1"), interfaces);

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
}
