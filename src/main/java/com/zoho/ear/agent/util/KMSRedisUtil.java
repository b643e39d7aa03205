package com.zoho.ear.agent.util;

import com.zoho.ear.common.util.AgentConfiguration;

import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.RedisClient;

/**
 * The KMS keys that CipherHandler gets, kept in Redis under a name for their id.
 */
public final class KMSRedisUtil {
  static final Logger LOGGER = Logger.getLogger(KMSRedisUtil.class.getName());

  /**
   * Every Redis key carries this prefix, so org/1/file/a is stored as kmsagent:key:org/1/file/a.
   */
  private static final String KEY_PREFIX = "kmsagent:key:";
  /**
   * Volatile so that readers outside the synchronized init see the latest client.
   */
  private static volatile RedisClient redisClient = null;

  private KMSRedisUtil() {}

  // Opens a pool of connections to the Redis host of AgentConfiguration, in place of any before.
  public static synchronized void init() {
    // Closes the earlier client first, so a second init doesn't leave its connections open.
    if (redisClient != null) {
      redisClient.close();
    }
    redisClient = RedisClient.create(AgentConfiguration.getKMSFileRedisHost(), AgentConfiguration.getKMSFileRedisPort());
    LOGGER.log(Level.INFO, ":::KMSRedisUtil:::" + "Redis pool opened:::{0}:{1}", new Object[] {AgentConfiguration.getKMSFileRedisHost(), String.valueOf(AgentConfiguration.getKMSFileRedisPort())});
  }

  /**
   * Null when Redis holds nothing under the name. CipherHandler then asks the KMS.
   */
  public static String getKey(final String keyName) {
    return redisClient.get(KEY_PREFIX + keyName);
  }

  public static void setKey(final String keyName, final String key) {
    redisClient.set(KEY_PREFIX + keyName, key);
  }

  public static void deleteKey(final String keyName) {
    redisClient.del(KEY_PREFIX + keyName);
  }
}
