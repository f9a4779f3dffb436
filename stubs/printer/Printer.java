// Stand-in for a Wi-Fi (IPP) printer, for WifiPrinters' probe: one JDK-only file, run with
// `java stubs/printer/Printer.java ADDRESS PORT "MAKE AND MODEL" "NAME"`; it prints "ready" once it listens.
// It takes HTTP POSTs of application/ipp and answers Get-Printer-Attributes with the printer's
// make-and-model, info and name (those that requested-attributes names; all when it is absent);
// other operations get server-error-operation-not-supported, a malformed request HTTP 400.
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class Printer {
  static String makeAndModel, name;

  public static void main(String[] args) throws IOException {
    makeAndModel = args[2];
    name = args[3];
    try (ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getByName(args[0]))) {
      System.out.println("ready");
      System.out.flush();
      while (true) {
        try (Socket s = server.accept()) { serve(s); } catch (IOException ignored) { }
      }
    }
  }

  static void serve(Socket s) throws IOException {
    s.setSoTimeout(5000);
    DataInputStream in = new DataInputStream(s.getInputStream());
    String request = line(in);
    int length = -1;
    String type = "";
    for (String h = line(in); !h.isEmpty(); h = line(in)) {
      String k = h.toLowerCase(Locale.ROOT);
      if (k.startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
      if (k.startsWith("content-type:")) type = k.substring(13).trim();
    }
    byte[] reply = null;
    if (request.startsWith("POST ") && type.startsWith("application/ipp") && length >= 0) {
      byte[] body = new byte[length];
      in.readFully(body);
      reply = answer(body);
    }
    OutputStream out = s.getOutputStream();
    String head = reply == null
        ? "HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
        : "HTTP/1.1 200 OK\r\nContent-Type: application/ipp\r\nContent-Length: " + reply.length + "\r\nConnection: close\r\n\r\n";
    out.write(head.getBytes(StandardCharsets.US_ASCII));
    if (reply != null) out.write(reply);
    out.flush();
  }

  // The IPP response to a request, or null when the request is malformed.
  static byte[] answer(byte[] b) {
    if (b.length < 9) return null;
    int operation = ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    Set<String> requested = null;
    String current = null;
    int i = 8;
    while (true) {
      if (i >= b.length) return null;
      int tag = b[i] & 0xff;
      if (tag == 0x03) break;
      if (tag < 0x10) { i++; continue; }
      if (i + 3 > b.length) return null;
      int nameLength = ((b[i + 1] & 0xff) << 8) | (b[i + 2] & 0xff);
      int p = i + 3;
      if (p + nameLength + 2 > b.length) return null;
      String attribute = new String(b, p, nameLength, StandardCharsets.UTF_8);
      p += nameLength;
      int valueLength = ((b[p] & 0xff) << 8) | (b[p + 1] & 0xff);
      p += 2;
      if (p + valueLength > b.length) return null;
      String value = new String(b, p, valueLength, StandardCharsets.UTF_8);
      if (!attribute.isEmpty()) current = attribute;
      if ("requested-attributes".equals(current)) {
        if (requested == null) requested = new HashSet<>();
        requested.add(value);
      }
      i = p + valueLength;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    boolean supported = operation == 0x000b;
    out.write(b[0]); out.write(b[1]);
    out.write(supported ? 0x00 : 0x05); out.write(supported ? 0x00 : 0x01); // successful-ok or server-error-operation-not-supported
    out.write(b, 4, 4);                                                       // the request's id
    out.write(0x01);
    attribute(out, 0x47, "attributes-charset", "utf-8");
    attribute(out, 0x48, "attributes-natural-language", "en");
    if (supported) {
      boolean all = requested == null;
      out.write(0x04);
      if (all || requested.contains("printer-make-and-model")) attribute(out, 0x41, "printer-make-and-model", makeAndModel);
      if (all || requested.contains("printer-info")) attribute(out, 0x41, "printer-info", name);
      if (all || requested.contains("printer-name")) attribute(out, 0x42, "printer-name", name);
    }
    out.write(0x03);
    return out.toByteArray();
  }

  static void attribute(ByteArrayOutputStream out, int tag, String attribute, String value) {
    byte[] n = attribute.getBytes(StandardCharsets.UTF_8), v = value.getBytes(StandardCharsets.UTF_8);
    out.write(tag);
    out.write(n.length >> 8); out.write(n.length); out.write(n, 0, n.length);
    out.write(v.length >> 8); out.write(v.length); out.write(v, 0, v.length);
  }

  static String line(InputStream in) throws IOException {
    StringBuilder b = new StringBuilder();
    for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) if (c != '\r') b.append((char) c);
    return b.toString();
  }
}
