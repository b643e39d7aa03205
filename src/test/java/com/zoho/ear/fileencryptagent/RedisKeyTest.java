package com.zoho.ear.fileencryptagent;

import static com.zoho.ear.fileencryptagent.TestSupport.PLAIN;
import static com.zoho.ear.fileencryptagent.TestSupport.TOKEN;
import static com.zoho.ear.fileencryptagent.TestSupport.code;
import static com.zoho.ear.fileencryptagent.TestSupport.encrypt;
import static com.zoho.ear.fileencryptagent.TestSupport.id;
import static com.zoho.ear.fileencryptagent.TestSupport.in;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.KMSServer;

// Needs the Redis server at localhost:6379 that the README names.
class RedisKeyTest {
  private static FileEncryptAgent agent;
  private static KMSServer kms;

  @BeforeAll
  static void start() throws Exception {
    agent = FileEncryptAgent.getInstance();
    kms = TestSupport.startKMS();
    FileEncryptAgent.setKMSModuleRedisHost("localhost", 6379, TOKEN);
    FileEncryptAgent.setKMSModuleRefreshToken(TOKEN);
  }

  // Later test classes run without Redis: a null host is none.
  @AfterAll
  static void stop() throws Exception {
    FileEncryptAgent.setKMSModuleRedisHost(null, 0, TOKEN);
    kms.stop();
  }

  @Test
  void decryptWithRedisReadsWhileTheKMSIsDown() throws Exception {
    // startKMS repoints the agent's module URL at this second server, so stopping it later leaves
    // the agent aimed at a dead port while the class-wide kms keeps running.
    final KMSServer down = TestSupport.startKMS();
    final String fileId = id();
    final byte[] data = encrypt(out -> agent.getEncryptOutputStream(fileId, out, false, TOKEN));
    // This first read runs while the second server is up, so its key can still be fetched.
    assertArrayEquals(PLAIN, agent.getDecryptInputStream(fileId, in(data), false, TOKEN, false).readAllBytes());
    down.stop();
    // With the second server stopped, only the call with the last flag true is expected to return
    // the plaintext.
    assertArrayEquals(PLAIN, agent.getDecryptInputStream(fileId, in(data), false, TOKEN, true).readAllBytes());
    assertEquals("E014_3", code(() -> agent.getDecryptInputStream(fileId, in(data), false, TOKEN, false)));
    // Points the agent back at the class-wide KMS so the other test can reach a live server
    // whichever order the tests run in.
    FileEncryptAgent.setKMSModuleURL("http://localhost:" + kms.getPort(), TOKEN);
  }

  @Test
  void migratedKeyReadsUnderTheNewOrgOnly() throws Exception {
    final String fileId = id();
    final String oldOrgId = id();
    final String newOrgId = id();
    final byte[] data = encrypt(out -> agent.getEncryptOutputStream(fileId, oldOrgId, out, false, TOKEN));
    agent.migrateModuleKey(fileId, oldOrgId, newOrgId, TOKEN);
    assertArrayEquals(PLAIN, agent.getDecryptInputStream(fileId, newOrgId, in(data), false, TOKEN).readAllBytes());
    assertEquals("E014_2", code(() -> agent.getDecryptInputStream(fileId, oldOrgId, in(data), false, TOKEN)));
    assertEquals("E014_1", code(() -> agent.migrateModuleKey(fileId, newOrgId, oldOrgId, "refused-token")));
  }
}
