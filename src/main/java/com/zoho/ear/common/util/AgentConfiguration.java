/*
 * Holds the agent's settings for the whole process and sends every KMS request. Settings come from
 * the classpath kmsagent.properties, which is read once when the class loads, and a system
 * property of the same name takes precedence over the file. The choice of KMS, the refresh token
 * and the Redis host and port are static fields that callers set before use. postToKMS builds the
 * URL from the local-KMS flag, adds the token to the JSON body and turns the HTTP status into the
 * EARException codes that CipherHandler and MigrationHandler pass on.
 */
package com.zoho.ear.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The agent's settings, one set per process: those of kmsagent.properties, each overridden by a
 * system property of the same name, and the KMS module's URL, refresh token and Redis host.
 */
public final class AgentConfiguration {
  static final Logger LOGGER = Logger.getLogger(AgentConfiguration.class.getName());

  private static final Properties SETTINGS = new Properties();
  private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

  /**
   * Starts true, so postToKMS uses the kmsagent.local.kms.url setting until setLocalKMSFlag(false)
   * switches it to remoteKMSURL. It is volatile so that a change made by one thread is seen by the
   * others.
   */
  private static volatile boolean localKMS = true;
  private static volatile String remoteKMSURL = null;
  private static volatile String kmsRefreshToken = null;
  /**
   * A non-null host is what turns on the Redis key cache in CipherHandler and MigrationHandler;
   * the port has no effect by itself.
   */
  private static volatile String redisHost = null;
  private static volatile int redisPort = 0;

  static {
    try (InputStream in = AgentConfiguration.class.getResourceAsStream("/kmsagent.properties")) {
      SETTINGS.load(in);
    } catch (final IOException e) {
      // A read failure is only logged, so the class still loads and getSetting then finds values
      // only in system properties.
      LOGGER.log(Level.SEVERE, ":::AgentConfiguration:::" + "kmsagent.properties could not be read:::", e);
    }
  }

  private AgentConfiguration() {}

  private static String getSetting(final String name) {
    // A value passed with -D therefore overrides the file, and a name set in neither place gives
    // null.
    return System.getProperty(name, SETTINGS.getProperty(name));
  }

  public static boolean isStandAloneMode() {
    // A missing setting parses as false.
    return Boolean.parseBoolean(getSetting("kmsagent.standalone.mode"));
  }

  static String getStandAloneKeyFile() {
    return getSetting("kmsagent.standalone.keyfile");
  }

  public static void setRemoteKMSModuleURL(final String url, final String refreshToken) {
    remoteKMSURL = url;
  }

  public static void setLocalKMSFlag(final boolean local, final String refreshToken) {
    localKMS = local;
  }

  public static void setKMSModuleRefreshToken(final String refreshToken) {
    kmsRefreshToken = refreshToken;
  }

  public static void kmsinit(final String refreshToken) throws EARException {
    postToKMS("/init", refreshToken, new JSONObject());
    LOGGER.log(Level.INFO, ":::AgentConfiguration:::" + "KMS accepted the refresh token:::");
  }

  public static void setRemoteRedisHost(final String host, final int port, final String refreshToken) throws JSONException, EARException {
    redisHost = host;
    redisPort = port;
  }

  public static String getKMSFileRedisHost() {
    return redisHost;
  }

  public static int getKMSFileRedisPort() {
    return redisPort;
  }

  public static boolean isRedisUsed() {
    return redisHost != null;
  }

  /**
   * Posts the request, with the refresh token added, to the KMS in force and returns its answer.
   * A refused token is E014_1, an id with no key E014_2, any other failure E014_3.
   */
  public static JSONObject postToKMS(final String path, final String refreshToken, final JSONObject request) throws EARException {
    final String url = (localKMS ? getSetting("kmsagent.local.kms.url") : remoteKMSURL) + path;
    // put adds the token to the caller's own JSONObject, so the object passed in still carries the
    // token afterwards.
    final HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(url))
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(request.put("token", refreshToken).toString()))
        .build();
    final HttpResponse<String> response;
    try {
      response = HTTP_CLIENT.send(httpRequest, HttpResponse.BodyHandlers.ofString());
    } catch (final IOException e) {
      LOGGER.log(Level.SEVERE, ":::AgentConfiguration:::" + "KMS request failed:::{0}:::{1}", new Object[] {url, e});
      throw new EARException("E014_3");
    } catch (final InterruptedException e) {
      // Sets the interrupt status again, since catching the exception cleared it, so that code
      // further up the stack can still see it.
      Thread.currentThread().interrupt();
      throw new EARException("E014_3");
    }
    switch (response.statusCode()) {
      case 200:
        // Only 200 gives a body; every other status, including other 2xx codes, becomes an
        // exception.
        return new JSONObject(response.body());
      case 401:
        LOGGER.log(Level.SEVERE, ":::AgentConfiguration:::" + "KMS refused the refresh token:::{0}", new Object[] {url});
        throw new EARException("E014_1");
      case 404:
        LOGGER.log(Level.SEVERE, ":::AgentConfiguration:::" + "KMS holds no key for the id:::{0}", new Object[] {url});
        throw new EARException("E014_2");
      default:
        LOGGER.log(Level.SEVERE, ":::AgentConfiguration:::" + "KMS answered:::{0}:::{1}", new Object[] {url, response.statusCode()});
        throw new EARException("E014_3");
    }
  }
}
