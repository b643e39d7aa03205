package com.zoho.ear.agent.util;

import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.common.util.EARException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class MigrationHandler {
  static final Logger LOGGER = Logger.getLogger(MigrationHandler.class.getName());

  private MigrationHandler() {}

  /**
   * Asks the KMS in force to move the key of the file id in the old org to the new org. Redis
   * drops what it held under either name, so the old org's key no longer reads from there.
   */
  public static void migrateModuleKey(final String resourceId, final String oldOrgId, final String newOrgId, final String refreshToken) throws EARException, JSONException {
    // The resourceId takes the file id's place in the name: org/<org>/file/<resourceId>.
    final String oldKeyName = CipherHandler.getKeyName(resourceId, oldOrgId);
    final String newKeyName = CipherHandler.getKeyName(resourceId, newOrgId);
    // The KMS is asked first. If it throws, Redis is left as it was.
    AgentConfiguration.postToKMS("/migrate", refreshToken, new JSONObject().put("keyId", oldKeyName).put("newKeyId", newKeyName));
    if (AgentConfiguration.isRedisUsed()) {
      KMSRedisUtil.deleteKey(oldKeyName);
      // The new name's entry is dropped too, so a read under it goes to the KMS for the moved key.
      KMSRedisUtil.deleteKey(newKeyName);
    }
    LOGGER.log(Level.INFO, ":::MigrationHandler:::" + "Key moved:::{0}:::{1}", new Object[] {oldKeyName, newKeyName});
  }
}
