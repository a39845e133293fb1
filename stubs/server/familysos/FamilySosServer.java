// Stand-in for the family SOS website's API, which is not in this repository. It keeps each
// member's latest ping in memory. Start it with
//   java stubs/server/familysos/FamilySosServer.java 8080
// and point the app's apiBaseUrl at http://127.0.0.1:8080/api.
package familysos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FamilySosServer {

  // One "key": value pair of a flat JSON object; the value is kept as its raw JSON text.
  private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\s]+)");
  private static final String EMPTY = "\"\"";

  private final Map<String, Map<String, String>> latestPings = new ConcurrentHashMap<>();
  private final HttpServer server;

  public FamilySosServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/android_sos_ping.php", this::ping);
    server.createContext("/api/android_sos_poll.php", this::poll);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    new FamilySosServer(Integer.parseInt(args[0]));
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  // POST: member_id, family_id, member_token, lat, lng, accuracy, sos_active.
  private void ping(HttpExchange exchange) throws IOException {
    Map<String, String> fields = new HashMap<>();
    Matcher m = FIELD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    while (m.find()) fields.put(m.group(1), m.group(2));
    if (!signedIn(exchange, fields)) return;
    String memberId = fields.getOrDefault("member_id", EMPTY);
    if (memberId.equals(EMPTY)) {
      reply(exchange, 400, "{\"error\":\"member_id is required\"}");
      return;
    }
    latestPings.put(memberId, fields);
    reply(exchange, 200, "{\"ok\":true}");
  }

  // GET: every member whose latest ping is active.
  private void poll(HttpExchange exchange) throws IOException {
    if (!signedIn(exchange, Map.of())) return;
    StringJoiner alerts = new StringJoiner(",", "{\"alerts\":[", "]}");
    for (Map<String, String> p : latestPings.values()) {
      if ("true".equals(p.get("sos_active"))) {
        alerts.add("{\"member_id\":" + p.get("member_id") + ",\"lat\":" + p.get("lat") + ",\"lng\":" + p.get("lng") + ",\"sos_active\":true}");
      }
    }
    reply(exchange, 200, alerts.toString());
  }

  // The site answers only a session cookie or a member token.
  private boolean signedIn(HttpExchange exchange, Map<String, String> fields) throws IOException {
    if (exchange.getRequestHeaders().containsKey("Cookie") || !fields.getOrDefault("member_token", EMPTY).equals(EMPTY)) return true;
    reply(exchange, 401, "{\"error\":\"sign in required\"}");
    return false;
  }

  private void reply(HttpExchange exchange, int code, String json) throws IOException {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }
}
