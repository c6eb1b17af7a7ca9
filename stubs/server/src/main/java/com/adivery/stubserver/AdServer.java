/*
 * A stand-in of the ad server for tests and the example.
 *
 * JDK only (com.sun.net.httpserver). Serves canned JSON from the class path
 * resources under /adserver/ and records one log line per handled request.
 */
package com.adivery.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A stand-in of the ad server for tests and the example. */
public final class AdServer {
  private static final String ROOT = "/adserver/";
  /**
   * The first character may not be a dot, so names such as "..x" or ".hidden" fail, and no slash
   * can match, so a name cannot leave its resource folder.
   */
  private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]*");

  private final HttpServer server;
  /**
   * Daemon threads do not keep the JVM alive, and the cached pool gives each concurrent exchange
   * its own thread.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "adserver-stub");
    t.setDaemon(true);
    return t;
  });
  /**
   * Handler threads append concurrently, so every access locks on the list itself (see record and
   * log).
   */
  private final List<String> log = new ArrayList<>();
  /**
   * Holds the ids handed out by installation; ad accepts only a request whose cookie carries one
   * of them.
   */
  private final Set<String> installations = ConcurrentHashMap.newKeySet();
  private volatile Consumer<String> logListener;

  private AdServer(HttpServer server) {
    this.server = server;
    // A single root context sends every path to handle, which routes by method and path.
    server.createContext("/", this::handle);
    server.setExecutor(executor);
  }

  /** Starts a server bound to 127.0.0.1; port 0 picks an ephemeral port. */
  public static AdServer start(int port) throws IOException {
    // Bound to the loopback address only; a backlog of 0 lets the system choose its default.
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    AdServer adServer = new AdServer(http);
    http.start();
    return adServer;
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + port();
  }

  /** A copy of the log lines so far. */
  public List<String> log() {
    synchronized (log) {
      return new ArrayList<>(log);
    }
  }

  public void stop() {
    server.stop(0);
    // stop(0) does not wait for open exchanges, and shutdownNow interrupts handler threads still
    // running.
    executor.shutdownNow();
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    AdServer adServer = start(port);
    adServer.logListener = System.out::println;
    System.out.println("Stand-in ad server listening on " + adServer.baseUrl());
    new CountDownLatch(1).await(); // runs until killed
  }

  private void handle(HttpExchange ex) throws IOException {
    // HttpExchange is AutoCloseable, so the exchange is closed even when a branch throws.
    try (ex) {
      String method = ex.getRequestMethod();
      String path = ex.getRequestURI().getRawPath();
      // The body is read before routing, so it is consumed for GET requests too.
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      if ("POST".equals(method) && "/installation".equals(path)) {
        installation(ex, body);
      } else if ("POST".equals(method) && "/ad".equals(path)) {
        ad(ex, body);
      } else if ("GET".equals(method) && path.startsWith("/event/")) {
        String query = ex.getRequestURI().getRawQuery();
        record(method + " " + path + (query == null ? "" : "?" + query));
        json(ex, 200, "{}");
      } else if ("POST".equals(method) && "/location".equals(path)) {
        // Collapsing whitespace keeps a multi-line JSON body on one log line, e.g. "{\n  \"lat\":
        // 1\n}" is logged as "{ \"lat\": 1 }".
        record(method + " " + path + " " + body.replaceAll("\\s+", " ").trim());
        json(ex, 200, "{}");
      } else if ("GET".equals(method) && path.startsWith("/assets/")) {
        record(method + " " + path);
        asset(ex, path.substring("/assets/".length()));
      } else {
        record(method + " " + path);
        json(ex, 404, "{\"errors\":[\"Not found\"]}");
      }
    }
  }

  private void installation(HttpExchange ex, String body) throws IOException {
    String appId = field(body, "app_id");
    // The request is logged before validation, so rejected calls also appear in the log.
    record("POST /installation app_id=" + (appId == null ? "" : appId));
    if (appId == null || appId.isEmpty()) {
      json(ex, 400, "{\"errors\":[\"app_id is required\"]}");
      return;
    }
    String id = UUID.randomUUID().toString();
    installations.add(id);
    // The cookie domain matches the host in baseUrl, so a client using that URL sends the cookie
    // back to /ad.
    ex.getResponseHeaders().add("Set-Cookie", "installation=" + id + "; Domain=127.0.0.1; Path=/");
    json(ex, 200, text("installation.json"));
  }

  private void ad(HttpExchange ex, String body) throws IOException {
    String placementId = field(body, "placement_id");
    StringBuilder line = new StringBuilder("POST /ad");
    // Only keys present in the body are logged, in this fixed order;
    // {"count":2,"placement_id":"p1"} logs "POST /ad placement_id=p1 count=2".
    for (String key : new String[] {"placement_id", "placement_type", "count", "user_id"}) {
      String value = field(body, key);
      if (value != null) line.append(' ').append(key).append('=').append(value);
    }
    record(line.toString());
    if (!hasInstallation(ex)) {
      json(ex, 400, "{\"errors\":[\"Installation required\"]}");
      return;
    }
    // An invalid name and a missing placements resource both give null and so the same 400 reply.
    String file = placementId != null && SAFE_NAME.matcher(placementId).matches()
        ? text("placements/" + placementId + ".json") : null;
    if (file == null) {
      json(ex, 400, "{\"errors\":[\"Placement not found\"]}");
    } else {
      json(ex, 200, file);
    }
  }

  private boolean hasInstallation(HttpExchange ex) {
    for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
      for (String cookie : header.split(";")) {
        String c = cookie.trim();
        if (c.startsWith("installation=") && installations.contains(c.substring("installation=".length()))) {
          return true;
        }
      }
    }
    return false;
  }

  private void asset(HttpExchange ex, String name) throws IOException {
    // The ".." check also rejects names like "a..b", which SAFE_NAME alone would accept.
    byte[] bytes = SAFE_NAME.matcher(name).matches() && !name.contains("..") ? bytes("assets/" + name) : null;
    if (bytes == null) {
      json(ex, 404, "{\"errors\":[\"Not found\"]}");
      return;
    }
    String type = name.endsWith(".html") ? "text/html; charset=utf-8"
        : name.endsWith(".png") ? "image/png"
        : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
    send(ex, 200, type, bytes);
  }

  /** A string (or bare number/boolean) value of a top-level-ish JSON key; null when absent. */
  static String field(String json, String key) {
    // The first match anywhere in the text wins, nested or not; objects, arrays and null give no
    // match and so null. Only \" and \\ are unescaped: "a\"b" yields a"b, while \n stays two
    // characters. A bare value such as "count": 3 comes back as "3" from the second group.
    Matcher m = Pattern.compile("\"" + Pattern.quote(key)
        + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[0-9.eE+-]+|true|false))").matcher(json);
    if (!m.find()) return null;
    return m.group(1) != null ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(2);
  }

  private String text(String resource) throws IOException {
    byte[] bytes = bytes(resource);
    // Canned JSON writes {{base}} where a URL to this server belongs; replacing it with the
    // current port points links back here.
    return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8).replace("{{base}}", baseUrl());
  }

  private static byte[] bytes(String resource) throws IOException {
    // Resources are looked up under ROOT on the class path; a missing one gives null, not an
    // exception.
    try (InputStream in = AdServer.class.getResourceAsStream(ROOT + resource)) {
      return in == null ? null : in.readAllBytes();
    }
  }

  private void record(String line) {
    synchronized (log) {
      log.add(line);
      // The listener is called inside the lock, so printed lines come out in the same order as the
      // log.
      Consumer<String> listener = logListener;
      if (listener != null) listener.accept(line);
    }
  }

  private static void json(HttpExchange ex, int code, String body) throws IOException {
    send(ex, code, "application/json", body.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    // A length of -1 tells HttpExchange there is no body, whereas 0 would mean a chunked reply of
    // unknown length.
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }
}
