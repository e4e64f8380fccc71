// Stand-in for the service's API server, which can't be had here: a small working server on the
// JDK's HttpServer, written from the calls the app makes (data.api.ApiService). Users, tokens,
// messages, connection logs and device reports live in memory. Nodes, announcements and seeded
// users come from stubs/data/stub-data.json (setting torlato.stub.data); each online node is a TCP
// endpoint on this machine that answers a line, the offline ones get a closed port. The update
// answer is read at each check from stubs/data/update.json (setting torlato.stub.update), whose
// "file" beside it is served under /download/ with its SHA-256 computed.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class ApiServer {
  static final long HOUR_MS = 3_600_000L;
  static final int SENDS_PER_HOUR = 5;

  private final Gson gson = new Gson();
  private final HttpServer http;
  private final JsonObject data;
  private final Map<String, JsonObject> nodes = new LinkedHashMap<>();
  private final Map<String, ServerSocket> endpoints = new HashMap<>();
  private final Map<String, User> users = new ConcurrentHashMap<>();
  private final Map<String, String> tokens = new ConcurrentHashMap<>();
  private final AtomicLong ids = new AtomicLong();
  public final List<Map<String, Object>> connectionLogs = Collections.synchronizedList(new ArrayList<>());
  public final List<Map<String, Object>> deviceReports = Collections.synchronizedList(new ArrayList<>());

  private static final class User {
    String password;
    String uuid = UUID.randomUUID().toString();
    long traffic;
    long maxTraffic;
    boolean seeded;
    final List<Map<String, Object>> messages = new ArrayList<>();
    final Deque<Long> sends = new ArrayDeque<>();
  }

  public ApiServer(int port) throws IOException {
    Path dataFile = Paths.get(System.getProperty("torlato.stub.data", "stubs/data/stub-data.json"));
    data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
    for (JsonElement e : data.getAsJsonArray("users")) {
      JsonObject u = e.getAsJsonObject();
      User user = newUser(u.get("password").getAsString());
      user.traffic = u.get("traffic").getAsLong();
      user.maxTraffic = u.get("max_traffic").getAsLong();
      user.seeded = true;
      users.put(u.get("username").getAsString(), user);
    }
    for (JsonElement e : data.getAsJsonArray("nodes")) {
      JsonObject node = e.getAsJsonObject().deepCopy();
      String name = node.get("name").getAsString();
      ServerSocket endpoint = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      node.addProperty("server", "127.0.0.1");
      node.addProperty("port", endpoint.getLocalPort());
      node.addProperty("latency", -1); // not measured
      if ("online".equals(node.get("status").getAsString())) {
        endpoints.put(name, endpoint);
        Thread accept = new Thread(() -> acceptLoop(endpoint), "node-" + name);
        accept.setDaemon(true);
        accept.start();
      } else {
        endpoint.close(); // nothing listens on an offline node's port
      }
      nodes.put(name, node);
    }
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", this::handle);
    http.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "stub-api");
      t.setDaemon(true);
      return t;
    }));
    http.start();
  }

  public String url() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
    endpoints.keySet().forEach(this::closeNode);
  }

  /** Takes a node's endpoint down: connections to it are refused from then on. */
  public void closeNode(String name) {
    try {
      endpoints.get(name).close();
    } catch (IOException ignored) {
    }
  }

  // A node answers the first line of each connection with "ok" and holds it until the client closes.
  private static void acceptLoop(ServerSocket endpoint) {
    while (!endpoint.isClosed()) {
      try {
        Socket socket = endpoint.accept();
        Thread t = new Thread(() -> {
          try (Socket s = socket; InputStream in = s.getInputStream()) {
            int b;
            while ((b = in.read()) != -1 && b != '\n') {}
            if (b == '\n') {
              s.getOutputStream().write("ok\n".getBytes(StandardCharsets.UTF_8));
              while (in.read() != -1) {}
            }
          } catch (IOException ignored) {
          }
        });
        t.setDaemon(true);
        t.start();
      } catch (IOException closed) {
        return;
      }
    }
  }

  private User newUser(String password) {
    User user = new User();
    user.password = password;
    user.maxTraffic = data.get("default_max_traffic").getAsLong();
    return user;
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
      JsonObject body = new JsonObject();
      if (ex.getRequestMethod().equals("POST")) {
        JsonElement parsed = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
        if (parsed.isJsonObject()) body = parsed.getAsJsonObject();
      }
      if (route.startsWith("GET /download/")) {
        download(ex, ex.getRequestURI().getPath().substring("/download/".length()));
        return;
      }
      switch (route) {
        case "POST /api/auth/register": register(ex, body); return;
        case "POST /api/auth/login": login(ex, body); return;
        case "GET /api/app/update": update(ex); return;
        default:
      }
      String auth = ex.getRequestHeaders().getFirst("Authorization");
      String username = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
      User user = username == null ? null : users.get(username);
      if (user == null) {
        reply(ex, 401, "未登录或登录已过期", null);
        return;
      }
      switch (route) {
        case "GET /api/nodes": reply(ex, 200, "ok", Map.of("nodes", nodes.values())); return;
        case "GET /api/user/info":
          reply(ex, 200, "ok", Map.of("username", username, "uuid", user.uuid, "traffic", user.traffic,
              "max_traffic", user.maxTraffic));
          return;
        case "GET /api/announcements":
          reply(ex, 200, "ok", Map.of("announcements", data.getAsJsonArray("announcements")));
          return;
        case "GET /api/messages":
          synchronized (user) {
            reply(ex, 200, "ok", new ArrayList<>(user.messages));
          }
          return;
        case "POST /api/messages": sendMessage(ex, user, body); return;
        case "POST /api/connection-log": record(ex, connectionLogs, "connection log", username, body); return;
        case "POST /api/device/report": record(ex, deviceReports, "device report", username, body); return;
        case "DELETE /api/user": deleteUser(ex, username, user); return;
        default: reply(ex, 404, "not found", null);
      }
    } catch (RuntimeException e) {
      reply(ex, 500, String.valueOf(e.getMessage()), null);
    }
  }

  private void register(HttpExchange ex, JsonObject body) throws IOException {
    String username = text(body, "username");
    String password = text(body, "password");
    if (username.isBlank() || password.isBlank()) {
      reply(ex, 400, "用户名和密码不能为空", null);
    } else if (password.length() < 6) {
      reply(ex, 400, "密码至少需要6个字符", null);
    } else if (users.putIfAbsent(username, newUser(password)) != null) {
      reply(ex, 409, "用户名已存在", null);
    } else {
      reply(ex, 200, "注册成功", Map.of("token", issueToken(username)));
    }
  }

  private void login(HttpExchange ex, JsonObject body) throws IOException {
    String username = text(body, "username");
    User user = users.get(username);
    if (user == null || !user.password.equals(text(body, "password"))) {
      reply(ex, 401, "用户名或密码错误", null);
    } else {
      reply(ex, 200, "登录成功", Map.of("token", issueToken(username)));
    }
  }

  private String issueToken(String username) {
    String token = UUID.randomUUID().toString();
    tokens.put(token, username);
    return token;
  }

  private void sendMessage(HttpExchange ex, User user, JsonObject body) throws IOException {
    String content = text(body, "content");
    if (content.isBlank()) {
      reply(ex, 400, "留言内容不能为空", null);
      return;
    }
    if (content.length() > 500) {
      reply(ex, 400, "留言不能超过500个字符", null);
      return;
    }
    synchronized (user) {
      long now = System.currentTimeMillis();
      while (!user.sends.isEmpty() && now - user.sends.peekFirst() >= HOUR_MS) user.sends.removeFirst();
      if (user.sends.size() >= SENDS_PER_HOUR) {
        reply(ex, 429, "每小时最多发送5条留言", null);
        return;
      }
      user.sends.addLast(now);
      Map<String, Object> message = new LinkedHashMap<>();
      message.put("id", ids.incrementAndGet());
      message.put("content", content);
      message.put("created_at", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
      user.messages.add(message);
      reply(ex, 200, "ok", message);
    }
  }

  @SuppressWarnings("unchecked")
  private void record(HttpExchange ex, List<Map<String, Object>> into, String what, String username, JsonObject body)
      throws IOException {
    Map<String, Object> entry = gson.fromJson(body, Map.class);
    entry.put("username", username);
    into.add(entry);
    System.out.println("[stub api] " + what + ": " + entry);
    reply(ex, 200, "ok", null);
  }

  private void deleteUser(HttpExchange ex, String username, User user) throws IOException {
    if (user.seeded) {
      reply(ex, 403, "内置账号不能注销", null);
      return;
    }
    users.remove(username);
    tokens.values().removeIf(username::equals);
    reply(ex, 200, "账号已注销", null);
  }

  private void update(HttpExchange ex) throws IOException {
    Path updateFile = Paths.get(System.getProperty("torlato.stub.update", "stubs/data/update.json"));
    JsonObject u = JsonParser.parseString(Files.readString(updateFile)).getAsJsonObject();
    String query = ex.getRequestURI().getQuery();
    int clientCode = Integer.parseInt(query == null ? "0" : query.replaceFirst(".*version_code=(\\d+).*", "$1"));
    String fileName = u.get("file").getAsString();
    Path file = updateFile.toAbsolutePath().getParent().resolve(fileName);
    String downloadUrl = url() + "/download/" + fileName;
    boolean patch = "patch".equals(u.get("type").getAsString());
    Map<String, Object> info = new LinkedHashMap<>();
    info.put("need_update", u.get("version_code").getAsInt() > clientCode);
    info.put("latest_version", u.get("latest_version").getAsString());
    info.put("version_code", u.get("version_code").getAsInt());
    info.put("type", u.get("type").getAsString());
    info.put("download_url", downloadUrl);
    info.put("patch_url", patch ? downloadUrl : null);
    info.put("sha256", Files.exists(file) ? sha256(Files.readAllBytes(file)) : null);
    info.put("changelog", u.get("changelog").getAsString());
    info.put("force_update", u.get("force_update").getAsBoolean());
    reply(ex, 200, "ok", info);
  }

  private void download(HttpExchange ex, String name) throws IOException {
    Path dir = Paths.get(System.getProperty("torlato.stub.update", "stubs/data/update.json")).toAbsolutePath().getParent();
    Path file = dir.resolve(name).normalize();
    if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
      reply(ex, 404, "not found", null);
      return;
    }
    byte[] bytes = Files.readAllBytes(file);
    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
    ex.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static String text(JsonObject body, String key) {
    return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "";
  }

  private static String sha256(byte[] bytes) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
      return hex.toString();
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private void reply(HttpExchange ex, int status, String message, Object payload) throws IOException {
    Map<String, Object> response = new LinkedHashMap<>();
    response.put("code", status);
    response.put("message", message);
    response.put("data", payload);
    byte[] bytes = gson.toJson(response).getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
