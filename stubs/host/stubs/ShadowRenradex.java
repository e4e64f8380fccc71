// Stand-in for the native side of the VPN core (renradex.Renradex, a Go library loaded through
// JNI), as a Robolectric shadow registered in robolectric.properties. It is no proxy: it builds
// the config JSON, checks what it is given, keeps the running state, opens one real TCP
// connection to the node (protected through the Protector), and counts the bytes on it.
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import renradex.Protector;
import renradex.Renradex;

@Implements(value = Renradex.class, isInAndroidSdk = false)
public class ShadowRenradex {
  static final String SOCKS = "127.0.0.1:10808";
  private static Protector protector;
  private static Socket upstream;
  private static boolean tunRunning;
  private static long uplink;
  private static long downlink;
  private static int nextHandle = 3;

  /**
   * Empty here, while a class generated by Go mobile bindings runs a native _init from its static
   * initializer to set up the Go package, so nothing on the Go side is initialized.
   */
  @Implementation
  protected static void _init() {}

  @Implementation
  protected static void setProtector(Protector p) {
    protector = p;
  }

  @Implementation
  protected static String generateConfig(String server, long port, String uuid, String publicKey, String shortId, String sni) {
    try {
      String[] socks = SOCKS.split(":");
      JSONObject inbound = new JSONObject().put("type", "mixed").put("listen", socks[0])
          .put("listen_port", Integer.parseInt(socks[1]));
      JSONObject reality = new JSONObject().put("enabled", true).put("public_key", publicKey).put("short_id", shortId);
      JSONObject tls = new JSONObject().put("enabled", true).put("server_name", sni).put("reality", reality);
      JSONObject outbound = new JSONObject().put("type", "vless").put("server", server).put("server_port", port)
          .put("uuid", uuid).put("flow", "xtls-rprx-vision").put("tls", tls);
      return new JSONObject().put("inbounds", new JSONArray().put(inbound))
          .put("outbounds", new JSONArray().put(outbound)).toString();
    } catch (JSONException e) {
      return "";
    }
  }

  @Implementation
  protected static synchronized String startSingBox(String config) {
    if (upstream != null) return "sing-box is already running";
    try {
      JSONObject out = new JSONObject(config).getJSONArray("outbounds").getJSONObject(0);
      String server = out.getString("server");
      int port = out.getInt("server_port");
      if (server.isEmpty() || port <= 0) return "invalid outbound: server and port are required";
      Socket socket = new Socket();
      if (protector != null) protector.protect(nextHandle++);
      socket.connect(new InetSocketAddress(server, port), 3000);
      byte[] hello = (out.getString("uuid") + "\n").getBytes(StandardCharsets.UTF_8);
      socket.getOutputStream().write(hello);
      uplink += hello.length;
      socket.setSoTimeout(3000);
      InputStream in = socket.getInputStream();
      byte[] buffer = new byte[256];
      int read = in.read(buffer);
      if (read > 0) downlink += read;
      upstream = socket;
      return "";
    } catch (JSONException e) {
      return "invalid config: " + e.getMessage();
    } catch (IOException e) {
      return "dial " + e.getMessage();
    }
  }

  @Implementation
  protected static synchronized String startTun2Socks(long fd, String proxy) {
    if (fd <= 0) return "invalid tun descriptor: " + fd;
    if (upstream == null) return "sing-box is not running";
    if (!SOCKS.equals(proxy)) return "no socks inbound at " + proxy;
    if (tunRunning) return "tun2socks is already running";
    tunRunning = true;
    return "";
  }

  @Implementation
  protected static synchronized void stopTun2Socks() {
    tunRunning = false;
  }

  @Implementation
  protected static synchronized void stopSingBox() {
    if (upstream == null) return;
    try {
      upstream.close();
    } catch (IOException ignored) {
    }
    upstream = null;
  }

  @Implementation
  protected static synchronized long queryTrafficUplink() {
    return uplink;
  }

  @Implementation
  protected static synchronized long queryTrafficDownlink() {
    return downlink;
  }

  @Implementation
  protected static synchronized void resetTrafficStats() {
    uplink = 0;
    downlink = 0;
  }
}
