package com.valrotia.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's server, for the tests and the start; not the real server. It answers
 * https://client.example/client-version.json with the build its caller publishes, and 404 before
 * one is published. The JVM settings in pom.xml point client.example at this machine (stubs/hosts)
 * and trust the certificate in stubs/client.example.p12, which this server presents.
 */
final class GameServer {

  private final HttpsServer server;
  private volatile String body;

  private GameServer(HttpsServer server) {
    this.server = server;
  }

  /** Listens on this machine's port 443 with the keystore that the JVM trusts. */
  static GameServer start() throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);

    HttpsServer https = HttpsServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    final GameServer stub = new GameServer(https);
    https.createContext("/client-version.json", new HttpHandler() {
      @Override public void handle(HttpExchange exchange) throws IOException {
        String text = stub.body;
        byte[] out = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(text == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
          os.write(out);
        }
      }
    });
    https.start();
    return stub;
  }

  /** Publishes a build. */
  void publish(String version, long bytes) {
    body = String.format(Locale.US, "{\"version\": \"%s\", \"bytes\": %d}", version, bytes);
  }

  void stop() {
    server.stop(0);
  }
}
