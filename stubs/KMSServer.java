/*
 * A stand-in for the key management service (KMS), which cannot be had here: not the real server.
 * JDK only. It accepts only the refresh tokens it was started with and keeps keys in memory, a
 * random 32-byte AES key and 16-byte IV per key id, gone when it stops.
 *
 * Started by hand with: java stubs/KMSServer.java PORT TOKEN...
 * The tests start it in-process on a free port (port 0).
 *
 * Protocol: POST with a small JSON body that carries "token"; 401 where the token is refused.
 *   /init                                   200 {}
 *   /key     {"keyId", "create": boolean}   200 {"key","iv"} in Base64, made where create is true
 *                                           and the id has none; 404 where it has none
 *   /migrate {"keyId", "newKeyId"}          200 {}, the key now stands under newKeyId alone; 404
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KMSServer {
  private static final Pattern FIELD = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(true|false))");

  private final HttpServer server;
  private final List<String> tokens;
  private final Map<String, String> keys = new ConcurrentHashMap<>();
  private final SecureRandom random = new SecureRandom();

  public KMSServer(final int port, final List<String> tokens) throws IOException {
    this.tokens = List.copyOf(tokens);
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static void main(final String[] args) throws IOException {
    final KMSServer kms = new KMSServer(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
    System.out.println("KMS stand-in listening on http://localhost:" + kms.getPort());
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(final HttpExchange exchange) throws IOException {
    final Map<String, String> request = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    int status = 200;
    String answer = "{}";
    if (!tokens.contains(request.get("token"))) {
      status = 401;
    } else if ("/key".equals(exchange.getRequestURI().getPath())) {
      final String keyId = request.get("keyId");
      answer = "true".equals(request.get("create")) ? keys.computeIfAbsent(keyId, id -> newKey()) : keys.get(keyId);
      status = answer == null ? 404 : 200;
    } else if ("/migrate".equals(exchange.getRequestURI().getPath())) {
      final String key = keys.remove(request.get("keyId"));
      if (key == null) {
        status = 404;
      } else {
        keys.put(request.get("newKeyId"), key);
      }
    } else if (!"/init".equals(exchange.getRequestURI().getPath())) {
      status = 404;
    }
    final byte[] body = (answer == null ? "{}" : answer).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private String newKey() {
    final byte[] key = new byte[32];
    final byte[] iv = new byte[16];
    random.nextBytes(key);
    random.nextBytes(iv);
    final Base64.Encoder encoder = Base64.getEncoder();
    return "{\"key\":\"" + encoder.encodeToString(key) + "\",\"iv\":\"" + encoder.encodeToString(iv) + "\"}";
  }

  // The fields of a flat JSON object whose values are strings or booleans.
  private static Map<String, String> parse(final String json) {
    final Map<String, String> fields = new HashMap<>();
    final Matcher matcher = FIELD.matcher(json);
    while (matcher.find()) {
      fields.put(unescape(matcher.group(1)), matcher.group(2) != null ? unescape(matcher.group(2)) : matcher.group(3));
    }
    return fields;
  }

  private static String unescape(final String text) {
    final StringBuilder out = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\\') {
        c = text.charAt(++i);
        switch (c) {
          case 'b': c = '\b'; break;
          case 'f': c = '\f'; break;
          case 'n': c = '\n'; break;
          case 'r': c = '\r'; break;
          case 't': c = '\t'; break;
          case 'u': c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16); i += 4; break;
          default: break;
        }
      }
      out.append(c);
    }
    return out.toString();
  }
}
