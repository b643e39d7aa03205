/*
 * Runs the agent in standalone mode, set through system properties before each test and cleared
 * after, with its key file in a fresh temporary directory for each test. No KMS is started here.
 * One test encrypts and decrypts with gzip off and on, reads from an offset, and checks that
 * another key file cannot decrypt the data. The other test checks that calls which need a KMS
 * throw E010_13 in this mode.
 */
package com.zoho.ear.fileencryptagent;

import static com.zoho.ear.fileencryptagent.TestSupport.OFFSET;
import static com.zoho.ear.fileencryptagent.TestSupport.PLAIN;
import static com.zoho.ear.fileencryptagent.TestSupport.TOKEN;
import static com.zoho.ear.fileencryptagent.TestSupport.code;
import static com.zoho.ear.fileencryptagent.TestSupport.encrypt;
import static com.zoho.ear.fileencryptagent.TestSupport.id;
import static com.zoho.ear.fileencryptagent.TestSupport.in;
import static com.zoho.ear.fileencryptagent.TestSupport.readTrimmed;
import static com.zoho.ear.fileencryptagent.TestSupport.tail;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StandaloneTest {
  @TempDir
  Path dir;
  private FileEncryptAgent agent;

  @BeforeEach
  void standAlone() throws Exception {
    agent = FileEncryptAgent.getInstance();
    System.setProperty("kmsagent.standalone.mode", "true");
    System.setProperty("kmsagent.standalone.keyfile", dir.resolve("keys.json").toString());
  }

  @AfterEach
  void connected() {
    // System properties are global to the JVM, so they are cleared here; otherwise later test
    // classes would also run in standalone mode.
    System.clearProperty("kmsagent.standalone.mode");
    System.clearProperty("kmsagent.standalone.keyfile");
  }

  @Test
  void fileIdReadsBackWithKeysFromTheKeyFile() throws Exception {
    for (final boolean gzip : new boolean[] {false, true}) {
      final String fileId = id();
      // Passes a null token, since no KMS is used in standalone mode.
      final byte[] data = encrypt(out -> agent.getEncryptOutputStream(fileId, out, gzip, null));
      assertArrayEquals(PLAIN, agent.getDecryptInputStream(fileId, in(data), gzip, null).readAllBytes());
      // The offset read returns a JSONObject rather than a stream; the decrypted bytes should
      // equal PLAIN from byte 37 on, once readTrimmed drops any GCM tag.
      assertArrayEquals(tail(), readTrimmed(agent.getDecryptInputStream(fileId, in(data), gzip, OFFSET, null)));
      // Points the agent at a key file that this fileId was not encrypted under, so decryption is
      // expected to fail with E014_2.
      System.setProperty("kmsagent.standalone.keyfile", dir.resolve("other.json").toString());
      assertEquals("E014_2", code(() -> agent.getDecryptInputStream(fileId, in(data), gzip, null)));
      // Restores keys.json so the next pass, with gzip on, encrypts and reads against the same
      // file again.
      System.setProperty("kmsagent.standalone.keyfile", dir.resolve("keys.json").toString());
    }
  }

  @Test
  void otherCallsAreNotSupported() {
    // The long-id encrypt overload, the decrypt with a trailing boolean, and migrateModuleKey each
    // throw E010_13 in standalone mode.
    assertEquals("E010_13", code(() -> agent.getEncryptOutputStream(1L, new ByteArrayOutputStream(), false, TOKEN)));
    assertEquals("E010_13", code(() -> agent.getDecryptInputStream(id(), in(PLAIN), false, TOKEN, true)));
    assertEquals("E010_13", code(() -> agent.migrateModuleKey(id(), id(), id(), TOKEN)));
  }
}
