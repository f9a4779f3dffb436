package com.lorbetro.astal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageChannelTest {
  private static final String JAM = "{\"t\":\"code\",\"brand\":\"Canon\",\"code\":\"E05\",\"mean\":\"Paper jam\","
      + "\"fix\":\"Open the rear cover\",\"models\":[\"G2010\",\"G3010\"]}";

  /** Publishes body to the topic and returns the message's id. */
  private static String publish(String base, String topic, String body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(base + topic).openConnection();
    c.setDoOutput(true);
    c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("id");
  }

  private static void pointAt(Page page, String base) {
    page.activity.getSharedPreferences("astal", Context.MODE_PRIVATE).edit().putString("ntfy", base).commit();
  }

  @Test
  public void channelBringsCodesAndAnnouncementsAndRefusesUnsignedRenewals() throws Exception {
    try (StandIn ntfy = new StandIn("stubs/ntfy/Ntfy.java", "0")) {
      String base = "http://127.0.0.1:" + ntfy.firstLine + "/";
      Page page = new Page();
      pointAt(page, base);
      publish(base, "news", "Closed on Friday");
      publish(base, "news", JAM);
      publish(base, "news", "{\"t\":\"code\",\"brand\":\"Epson\",\"code\":\"W-01\",\"mean\":\"Ink pad full\",\"fix\":\"Reset the counter\"}");
      publish(base, "news", JAM);
      String annId = publish(base, "news", "{\"t\":\"ann\",\"text\":\"New codes added\"}");
      publish(base, "news", "{\"t\":\"renew\",\"dev\":\"" + page.bridge.deviceId() + "\",\"exp\":21500,\"sig\":\"00FF00FF00FF00FF\"}");
      publish(base, "news", "{\"t\":\"renew\",\"dev\":\"AAAA-BBBB-CCCC\",\"exp\":21500,\"sig\":\"00FF00FF00FF00FF\"}");

      page.bridge.checkAnnouncement("news", "");
      List<String> sent = page.await("onAnnouncement", 15000);
      assertEquals(List.of("window.onCodesUpdated&&window.onCodesUpdated()",
          "window.onAnnouncement&&window.onAnnouncement(" + JSONObject.quote(annId) + ",\"New codes added\")"), sent);
      JSONArray codes = new JSONArray(page.bridge.customCodes());
      assertEquals(2, codes.length());
      assertEquals("W-01", codes.getJSONObject(0).getString("code"));
      assertEquals("G3010", codes.getJSONObject(1).getJSONArray("models").getString(1));
      assertTrue(page.bridge.lastEventInfo(), page.bridge.lastEventInfo().endsWith("|توقيع مش مطابق"));
      assertFalse(page.bridge.isActivated());
    }
  }

  @Test
  public void shownAnnouncementIsNotSentAgainAndEmptyTopicAsksNothing() throws Exception {
    Page page = new Page();
    try (StandIn ntfy = new StandIn("stubs/ntfy/Ntfy.java", "0")) {
      String base = "http://127.0.0.1:" + ntfy.firstLine + "/";
      pointAt(page, base);
      String shown = publish(base, "shop", "{\"t\":\"ann\",\"text\":\"Seen already\"}");
      publish(base, "shop", JAM);
      page.bridge.checkAnnouncement("shop", shown);
      List<String> sent = page.await("onCodesUpdated", 15000);
      sent.addAll(page.await(null, 500));
      assertEquals(List.of("window.onCodesUpdated&&window.onCodesUpdated()"), sent);
    }
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      pointAt(page, "http://127.0.0.1:" + server.getLocalPort() + "/");
      page.bridge.checkAnnouncement("", "");
      server.setSoTimeout(1000);
      assertThrows(SocketTimeoutException.class, server::accept);
    }
  }
}
