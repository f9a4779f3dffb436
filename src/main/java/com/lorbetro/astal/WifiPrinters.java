/*
 * Runs discovery from NSD resolver threads and subnet sweep workers in parallel. Their hits merge
 * into one ordered map keyed by ip:port, which the JSON builder also reads, all under a lock on
 * that map. start() takes the multicast lock, registers NSD listeners, spawns a daemon sweep
 * thread and schedules stop() on the main-thread handler. Each successful probe adds an entry and
 * pushes a fresh snapshot. stop() runs once per scan via the volatile stopped flag, which also
 * makes queued sweep tasks and new probes return early. Snapshots reach the Sink on the main
 * looper, and stop()'s snapshot carries done=true.
 */
package com.lorbetro.astal;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Descubre impresoras POR WIFI de forma progresiva:
 *   1) mDNS/NSD — servicios IPP/IPPS anunciados.
 *   2) Barrido de la subred local — conecta a a.b.c.1-254:631; si acepta la
 *      conexión, la sonda al instante.
 *   3) Sonda IPP — para los encontrados, pide el modelo (Get-Printer-Attributes);
 *      con él marca "seguro" vs "posible".
 * Va emitiendo la lista en JSON a medida que encuentra y termina a los 14 s.
 */
public class WifiPrinters {
  /**
   * Receives the JSON array of printers found so far; done is true only for the snapshot sent from
   * stop().
   */
  public interface Sink { void emit(String jsonArray, boolean done); }

  /**
   * Total scan length in milliseconds; the posted timeout calls stop() once it elapses.
   */
  private static final int TOTAL_MS = 14000;
  /**
   * Connect timeout per swept host; with 28 workers and 254 hosts there are ceil(254/28)=10
   * rounds, so a subnet where nothing answers takes about 10 × 260 ms ≈ 2.6 s.
   */
  private static final int SWEEP_TIMEOUT_MS = 260;

  private final Context ctx;
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final Sink sink;
  /**
   * Insertion order keeps printers listed in the order they were found; every read and write holds
   * this map's monitor because resolver threads and sweep workers write concurrently.
   */
  private final Map<String, String[]> found = new LinkedHashMap<>(); // key(ip:port) -> [name,model,ip,port,sure]
  private final List<NsdManager.DiscoveryListener> listeners = new ArrayList<>();
  /**
   * Volatile so worker threads see stop() without taking a lock.
   */
  private volatile boolean stopped = false;
  private final AtomicInteger probes = new AtomicInteger(0);
  /**
   * Created once and reused across scans; being non-reference-counted, a single release undoes any
   * number of acquires.
   */
  private WifiManager.MulticastLock lock;
  private NsdManager nsd;
  private final Runnable timeout = new Runnable() { @Override public void run() { stop(); } };

  /**
   * Holds the application context rather than the caller's, since the scan outlives the call.
   */
  public WifiPrinters(Context ctx, Sink sink) { this.ctx = ctx.getApplicationContext(); this.sink = sink; }

  public void start() {
    // Resetting the flag lets a stopped instance scan again; clearing found makes each scan report
    // only its own hits.
    stopped = false;
    found.clear();
    try {
      WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
      // On Android, mDNS packets only reach the app while a multicast lock is held; failures are
      // swallowed so the sweep still runs.
      if (wm != null) { if (lock == null) { lock = wm.createMulticastLock("alsata-mdns"); lock.setReferenceCounted(false); } lock.acquire(); }
    } catch (Throwable ignored) { }
    nsd = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
    discover("_ipp._tcp.");
    discover("_ipps._tcp.");
    // Null when no usable private IPv4 address exists, in which case only NSD discovery runs.
    final String prefix = localPrefix();
    if (prefix != null) {
      Thread t = new Thread(new Runnable() { @Override public void run() { sweep(prefix); } });
      t.setDaemon(true); t.start();
    }
    // A new start drops the earlier delayed stop, so it cannot end this scan early.
    ui.removeCallbacks(timeout);
    ui.postDelayed(timeout, TOTAL_MS);
    // Sends an empty list at once so the caller learns the scan has begun.
    emit(false);
  }

  public void stop() {
    // Guards against a manual stop plus the timeout emitting done twice.
    if (stopped) return;
    stopped = true;
    try {
      // Each listener is stopped in its own try so one failure does not leave the rest running.
      if (nsd != null) for (NsdManager.DiscoveryListener l : listeners) { try { nsd.stopServiceDiscovery(l); } catch (Throwable ignored) { } }
    } catch (Throwable ignored) { }
    listeners.clear();
    // The isHeld check skips release when acquire never happened, e.g. when WifiManager was null.
    try { if (lock != null && lock.isHeld()) lock.release(); } catch (Throwable ignored) { }
    emit(true);
  }

  // --- 1) mDNS / NSD ---
  private void discover(String serviceType) {
    // Without an NSD service only the subnet sweep finds printers.
    if (nsd == null) return;
    final NsdManager.DiscoveryListener l = new NsdManager.DiscoveryListener() {
      @Override public void onStartDiscoveryFailed(String s, int e) { }
      @Override public void onStopDiscoveryFailed(String s, int e) { }
      @Override public void onDiscoveryStarted(String type) { }
      @Override public void onDiscoveryStopped(String type) { }
      @Override public void onServiceLost(NsdServiceInfo info) { }
      // Each found service is resolved for host and port; resolve failures are ignored, so such
      // printers appear only if the sweep reaches them.
      @Override public void onServiceFound(NsdServiceInfo info) {
        try {
          nsd.resolveService(info, new NsdManager.ResolveListener() {
            @Override public void onResolveFailed(NsdServiceInfo i, int e) { }
            @Override public void onServiceResolved(final NsdServiceInfo r) {
              // probe does blocking socket I/O, so it runs on its own daemon thread instead of the
              // NSD callback thread.
              Thread t = new Thread(new Runnable() { @Override public void run() {
                InetAddress ia = r.getHost();
                if (ia == null) return;
                String ip = ia.getHostAddress();
                if (!isPrivate(ip)) return;
                // Falls back to IPP's usual port 631 when resolution gives no port.
                int port = r.getPort() > 0 ? r.getPort() : 631;
                probe(ip, port, r.getServiceName());
              }});
              t.setDaemon(true); t.start();
            }
          });
        } catch (Throwable ignored) { }
      }
    };
    // The listener is stored only if registration did not throw, so stop() unregisters only
    // registered listeners.
    try { nsd.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, l); listeners.add(l); } catch (Throwable ignored) { }
  }

  // --- prefijo de la WiFi local (a.b.c) si la dirección es IPv4 privada ---
  private String localPrefix() {
    try {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!ni.isUp() || ni.isLoopback()) continue;
        for (InetAddress a : Collections.list(ni.getInetAddresses())) {
          if (!(a instanceof Inet4Address)) continue;
          String s = a.getHostAddress();
          if (!isPrivate(s) || s.startsWith("127.") || s.startsWith("169.254.")) continue;
          int i = s.lastIndexOf('.');
          if (i > 0) return s.substring(0, i);
        }
      }
    } catch (Throwable ignored) { }
    return null;
  }

  // --- 2) barrido .1-.254:631 ---
  private void sweep(String prefix) {
    // A fixed pool of 28 bounds how many sockets are open at once.
    ExecutorService pool = Executors.newFixedThreadPool(28);
    for (int i = 1; i <= 254; i++) {
      // Stops queuing hosts after stop(); tasks already queued check the flag again when they run.
      if (stopped) break;
      final String host = prefix + "." + i;
      pool.execute(new Runnable() { @Override public void run() {
        if (stopped) return;
        try {
          Socket s = new Socket();
          // A finished TCP connect only shows something listens on 631; with no service name,
          // probe keeps the host only if IPP returns a model or info.
          try { s.connect(new InetSocketAddress(host, 631), SWEEP_TIMEOUT_MS); s.close(); probe(host, 631, null); }
          finally { try { s.close(); } catch (Throwable ignored) { } }
        } catch (Throwable ignored) { }
      }});
    }
    // shutdown lets queued tasks finish without waiting, so the sweep thread ends right away.
    pool.shutdown();
  }

  // --- 3) sonda IPP (modelo real) ---
  private void probe(final String ip, final int port, String svcName) {
    if (stopped) return;
    final String key = ip + ":" + port;
    // Skips an address already listed, e.g. a printer found both by NSD and by the sweep on 631.
    synchronized (found) { if (found.containsKey(key)) return; }
    probes.incrementAndGet();

    String model = null, info = null;
    String[] ipp = null;
    // Tries /ipp/print first, then the root path, stopping at the first reply that parses.
    for (String path : new String[]{"/ipp/print", "/"}) { ipp = ipp(ip, port, path); if (ipp != null) break; }
    if (ipp == null) return;
    model = ipp[0]; info = ipp[1];

    // parseIpp can still yield empty strings; with neither info nor model, only an NSD service
    // name keeps the entry.
    if (info == null || info.length() == 0) {
      if ((model == null || model.length() == 0) && svcName == null) return; // algo respondió pero no se pudo catalogar
    }

    // Display name prefers model, then info (printer-info or printer-name), then the NSD name,
    // then the IP.
    String shown = firstNonEmpty(model, info, svcName, ip);
    // Only a reported make-and-model marks the entry sure; a name alone stores "0".
    boolean sure = (model != null && model.length() > 0);
    synchronized (found) { found.put(key, new String[]{shown, model == null ? "" : model, ip, String.valueOf(port), sure ? "1" : "0"}); }
    emit(false);
  }

  /**
   * Returns "" when every argument is null or empty.
   */
  private static String firstNonEmpty(String... xs) { for (String x : xs) if (x != null && x.length() > 0) return x; return ""; }

  private String[] ipp(String ip, int port, String path) {
    if (!isPrivate(ip)) return null;
    Socket s = new Socket();
    try {
      // The 700 ms connect and 1400 ms per-read limits bound each attempt; any exception, timeouts
      // included, returns null so the next path is tried.
      s.connect(new InetSocketAddress(ip, port), 700);
      s.setSoTimeout(1400);
      byte[] body = ippRequest("ipp://" + ip + ":" + port + path);
      OutputStream os = s.getOutputStream();
      // Connection: close asks the server to end the stream after replying, so the read loop can
      // stop on EOF.
      String head = "POST " + path + " HTTP/1.1\r\nHost: " + ip + ":" + port + "\r\nContent-Type: application/ipp\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
      os.write(head.getBytes("UTF-8")); os.write(body); os.flush();
      InputStream is = s.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[2048]; int n, tries = 0;
      // Reading ends at EOF, after 40 reads, or once more than 65536 bytes are buffered.
      while ((n = is.read(buf)) > 0 && tries < 40) { out.write(buf, 0, n); tries++; if (out.size() > 65536) break; }
      byte[] raw = out.toByteArray();
      // The IPP body starts right after the blank line ending the HTTP headers.
      int hdrEnd = indexOf(raw, new byte[]{13, 10, 13, 10});
      if (hdrEnd < 0) return null;
      byte[] ipp = new byte[raw.length - hdrEnd - 4];
      System.arraycopy(raw, hdrEnd + 4, ipp, 0, ipp.length);
      return parseIpp(ipp);
    } catch (Throwable t) { return null; }
    finally { try { s.close(); } catch (Throwable ignored) { } }
  }

  /**
   * Builds the binary Get-Printer-Attributes body: version, operation, request id, the
   * operation-attributes group, then the end tag.
   */
  private static byte[] ippRequest(String printerUri) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write(1); b.write(1); b.write(0); b.write(0x0b); // Get-Printer-Attributes
    b.write(0); b.write(0); b.write(0); b.write(1);    // request id
    b.write(0x01);                                      // operation attrs tag
    // IPP requires charset and natural-language as the first two operation attributes.
    attr(b, 0x47, "attributes-charset", "utf-8");
    attr(b, 0x48, "attributes-natural-language", "en");
    attr(b, 0x45, "printer-uri", printerUri);
    // requested-attributes, a 1setOf keyword: each value after the first has an empty name
    attr(b, 0x44, "requested-attributes", "printer-make-and-model");
    attr(b, 0x44, "", "printer-info");
    attr(b, 0x44, "", "printer-name");
    b.write(0x03);                                      // end
    return b.toByteArray();
  }

  /**
   * Writes tag, 2-byte big-endian name length, name, 2-byte value length, value; e.g. "en" becomes
   * 0x00 0x02 'e' 'n'.
   */
  private static void attr(ByteArrayOutputStream b, int tag, String name, String value) throws Exception {
    byte[] n = name.getBytes("UTF-8"), v = value.getBytes("UTF-8");
    b.write(tag); b.write((n.length >> 8) & 0xff); b.write(n.length & 0xff); b.write(n);
    b.write((v.length >> 8) & 0xff); b.write(v.length & 0xff); b.write(v);
  }

  /**
   * Keeps the first make-and-model and the first of printer-info or printer-name, whichever the
   * reply lists first.
   */
  private static String[] parseIpp(byte[] b) {
    if (b.length < 8) return null;
    int i = 8; // saltar versión + status + request id
    String make = null, info = null;
    while (i < b.length) {
      int tag = b[i] & 0xff;
      if (tag == 0x03) break;          // end-of-attributes
      // Group tags have no length fields, so only their single byte is skipped.
      if (tag < 0x10) { i++; continue; } // delimitador de grupo
      // A truncated record ends parsing but keeps whatever was already read.
      if (i + 3 > b.length) break;
      int nameLen = ((b[i + 1] & 0xff) << 8) | (b[i + 2] & 0xff);
      int p = i + 3;
      if (p + nameLen > b.length) break;
      // Extra values of a set carry an empty name, so they match none of the checks below.
      String nm = new String(b, p, nameLen); p += nameLen;
      if (p + 2 > b.length) break;
      int valLen = ((b[p] & 0xff) << 8) | (b[p + 1] & 0xff); p += 2;
      if (p + valLen > b.length) break;
      String v = new String(b, p, valLen); p += valLen;
      if (nm.equals("printer-make-and-model") && make == null) make = v;
      if (nm.equals("printer-info") && info == null) info = v;
      if (nm.equals("printer-name") && info == null) info = v;
      i = p;
    }
    // Null tells ipp() the reply held nothing useful, so the caller tries the next path.
    if (make == null && info == null) return null;
    return new String[]{make, info};
  }

  /**
   * Returns the first offset where n occurs in h, or -1.
   */
  private static int indexOf(byte[] h, byte[] n) {
    outer:
    for (int i = 0; i <= h.length - n.length; i++) {
      for (int j = 0; j < n.length; j++) if (h[i + j] != n[j]) continue outer;
      return i;
    }
    return -1;
  }

  static boolean isPrivate(String ip) {
    if (ip == null) return false;
    if (ip.startsWith("10.")) return true;
    if (ip.startsWith("192.168.")) return true;
    if (ip.startsWith("169.254.")) return true;
    if (ip.startsWith("127.")) return true;
    if (ip.startsWith("172.")) {
      int dot = ip.indexOf('.', 4);
      if (dot > 0) { try { int o = Integer.parseInt(ip.substring(4, dot)); return o >= 16 && o <= 31; } catch (Throwable ignored) { } }
    }
    return false;
  }

  /**
   * The snapshot is built on the calling thread under the map lock, so the sink on the main thread
   * never touches the map.
   */
  private void emit(final boolean done) {
    final String js = json();
    ui.post(new Runnable() { @Override public void run() { sink.emit(js, done); } });
  }

  private String json() {
    StringBuilder b = new StringBuilder("[");
    synchronized (found) {
      boolean first = true;
      for (Map.Entry<String, String[]> e : found.entrySet()) {
        String[] p = e.getValue();
        if (!first) b.append(',');
        first = false;
        // Port and sure are written bare as a JSON number and boolean; text fields go through esc.
        b.append("{\"name\":\"").append(esc(p[0])).append("\",\"model\":\"").append(esc(p[1]))
         .append("\",\"ip\":\"").append(esc(p[2])).append("\",\"port\":").append(p[3])
         .append(",\"sure\":").append(p[4].equals("1") ? "true" : "false").append('}');
      }
    }
    b.append(']');
    return b.toString();
  }

  /**
   * Escapes quotes and backslashes and turns control characters such as newlines into spaces, so
   * each value stays one valid JSON string; null becomes "".
   */
  private static String esc(String s) {
    if (s == null) return "";
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '"' || c == '\\') b.append('\\').append(c);
      else if (c < 0x20) b.append(' ');
      else b.append(c);
    }
    return b.toString();
  }
}
