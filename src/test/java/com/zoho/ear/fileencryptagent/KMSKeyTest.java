/*
 * Checks KMS-keyed encryption against a KMS stub that is started once for the class. It covers
 * token handling, the server that key requests go to, and round trips for keys named by file id,
 * org id, file id in an org and file id in a scope. Reads from OFFSET are compared with tail(),
 * and error codes are the values that code() returns. Tests that change the token or the URL set
 * it back before they end, because every test shares the static agent settings.
 */
package com.zoho.ear.fileencryptagent;

import static com.zoho.ear.fileencryptagent.TestSupport.IV16;
import static com.zoho.ear.fileencryptagent.TestSupport.OFFSET;
import static com.zoho.ear.fileencryptagent.TestSupport.PLAIN;
import static com.zoho.ear.fileencryptagent.TestSupport.TOKEN;
import static com.zoho.ear.fileencryptagent.TestSupport.chunked;
import static com.zoho.ear.fileencryptagent.TestSupport.code;
import static com.zoho.ear.fileencryptagent.TestSupport.encrypt;
import static com.zoho.ear.fileencryptagent.TestSupport.id;
import static com.zoho.ear.fileencryptagent.TestSupport.in;
import static com.zoho.ear.fileencryptagent.TestSupport.ivPrefixData;
import static com.zoho.ear.fileencryptagent.TestSupport.readTrimmed;
import static com.zoho.ear.fileencryptagent.TestSupport.tail;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.ear.common.util.CipherHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.KMSServer;

class KMSKeyTest {
  /**
   * Gives each test its own random org and scope ids, so keys made by one test don't meet another
   * test's.
   */
  private static final Random RANDOM = new Random();
  private static KMSServer kms;
  private static FileEncryptAgent agent;

  @BeforeAll
  static void start() throws Exception {
    agent = FileEncryptAgent.getInstance();
    kms = TestSupport.startKMS();
    // Must come after startKMS, since the test below shows that setting a token is checked by the
    // KMS.
    FileEncryptAgent.setKMSModuleRefreshToken(TOKEN);
  }

  @AfterAll
  static void stop() {
    kms.stop();
  }

  @Test
  void startsOnlyWithATokenTheKMSAccepts() throws Exception {
    // null gives E000; the stub's refusal gives E014_1, the code postToKMS throws for HTTP 401.
    assertEquals("E000", code(() -> FileEncryptAgent.setKMSModuleRefreshToken(null)));
    assertEquals("E014_1", code(() -> FileEncryptAgent.setKMSModuleRefreshToken("refused-token")));
    // Puts the accepted token back for the tests that run after this one.
    FileEncryptAgent.setKMSModuleRefreshToken(TOKEN);
  }

  @Test
  void keyRequestsGoToTheURLSet() throws Exception {
    final KMSServer other = TestSupport.startKMS();
    try {
      final String fileId = id();
      final byte[] data = encrypt(out -> agent.getEncryptOutputStream(fileId, out, false, TOKEN));
      assertArrayEquals(PLAIN, agent.getDecryptInputStream(fileId, in(data), false, TOKEN, false).readAllBytes());
      // Points key requests back at kms, which never made a key for fileId. The decrypt therefore
      // gets a KMS 404, which is E014_2.
      FileEncryptAgent.setKMSModuleURL("http://localhost:" + kms.getPort(), TOKEN);
      assertEquals("E014_2", code(() -> agent.getDecryptInputStream(fileId, in(data), false, TOKEN, false)));
    } finally {
      other.stop();
      // Restores kms's URL even when an assertion fails, so later tests don't send requests to the
      // stopped server.
      FileEncryptAgent.setKMSModuleURL("http://localhost:" + kms.getPort(), TOKEN);
    }
  }

  @Test
  void fileIdReadsBackWholeAndFromAnOffset() throws Exception {
    for (final boolean gzip : new boolean[] {false, true}) {
      // An id of more bytes than characters: the header's length counts its bytes.
      final String fileId = "файл-" + id();
      final byte[] data = encrypt(out -> agent.getEncryptOutputStream(fileId, out, gzip, TOKEN));
      assertArrayEquals(PLAIN, agent.getDecryptInputStream(fileId, in(data), gzip, TOKEN).readAllBytes());
      assertArrayEquals(PLAIN, agent.getDecryptInputStream(fileId, chunked(data), gzip, TOKEN).readAllBytes());
      final JSONObject result = agent.getDecryptInputStream(fileId, in(data), gzip, OFFSET, TOKEN);
      // The offset form returns a JSONObject instead of a stream, and its dotrim flag is the
      // opposite of gzip.
      assertEquals(!gzip, result.getBoolean("dotrim"));
      assertArrayEquals(tail(), readTrimmed(result));
    }
  }

  @Test
  void fileIdReadsHeaderlessCTRData() throws Exception {
    final String fileId = id();
    // A null IV means the KMS key's own IV is used, and ENCRYPT_MODE makes the key file/<fileId>.
    // With no header in the data, the agent must decrypt under that same stored IV.
    final byte[] data = CipherHandler.generateCipher(fileId, Cipher.ENCRYPT_MODE, TOKEN, "AES/CTR/NoPadding").doFinal(PLAIN);
    assertArrayEquals(PLAIN, agent.getDecryptInputStream(fileId, in(data), false, TOKEN).readAllBytes());
    assertArrayEquals(tail(), readTrimmed(agent.getDecryptInputStream(fileId, in(data), false, OFFSET, TOKEN)));
  }

  @Test
  void fileIdRefusesAnotherIdANullTokenAndChangedData() throws Exception {
    final String fileId = id();
    final byte[] data = encrypt(out -> agent.getEncryptOutputStream(fileId, out, false, TOKEN));
    assertEquals("E012_3", code(() -> agent.getDecryptInputStream(id(), in(data), false, TOKEN)));
    assertEquals("E000", code(() -> agent.getDecryptInputStream(fileId, in(data), false, null)));
    assertEquals("E000", code(() -> agent.getEncryptOutputStream(fileId, new ByteArrayOutputStream(), false, null)));
    // Flips one bit 20 bytes from the end. getDecryptInputStream still returns a stream, and only
    // reading it throws the IOException.
    data[data.length - 20] ^= 1;
    final InputStream changed = agent.getDecryptInputStream(fileId, in(data), false, TOKEN);
    assertThrows(IOException.class, () -> changed.readAllBytes());
  }

  @Test
  void orgIdReadsBackWholeAndFromAnOffset() throws Exception {
    final long orgId = RANDOM.nextLong();
    final byte[] data = encrypt(out -> agent.getEncryptOutputStream(orgId, out, false, TOKEN));
    assertArrayEquals(PLAIN, agent.getDecryptInputStream(orgId, in(data), false, TOKEN).readAllBytes());
    assertArrayEquals(PLAIN, agent.getDecryptInputStream(orgId, chunked(data), false, TOKEN).readAllBytes());
    assertArrayEquals(tail(), readTrimmed(agent.getDecryptInputStream(orgId, in(data), false, OFFSET, TOKEN)));
    // A neighbouring org id is refused with E012_3, the same code as a wrong file id, not the
    // E014_2 of a missing KMS key.
    assertEquals("E012_3", code(() -> agent.getDecryptInputStream(orgId + 1, in(data), false, TOKEN)));
  }

  @Test
  void orgIdReadsIVPrefixData() throws Exception {
    final long orgId = RANDOM.nextLong();
    // Offset 0 with IV16 makes this data's CTR counter start at IV16, under the key org/<orgId>.
    final byte[] data = ivPrefixData(CipherHandler.generateCipher(orgId, Cipher.ENCRYPT_MODE, TOKEN, IV16, "AES/CTR/NoPadding"));
    assertArrayEquals(PLAIN, agent.getDecryptInputStream(orgId, in(data), false, TOKEN).readAllBytes());
    assertArrayEquals(tail(), readTrimmed(agent.getDecryptInputStream(orgId, in(data), false, OFFSET, TOKEN)));
  }

  @Test
  void ivBytesLetTheCallerDecryptFromAnOffset() throws Exception {
    final long orgId = RANDOM.nextLong();
    final byte[] gcmData = encrypt(out -> agent.getEncryptOutputStream(orgId, out, false, TOKEN));
    final byte[] ivPrefixData = ivPrefixData(CipherHandler.generateCipher(orgId, Cipher.ENCRYPT_MODE, TOKEN, IV16, "AES/CTR/NoPadding"));
    for (final byte[] data : new byte[][] {gcmData, ivPrefixData}) {
      final JSONObject header = agent.getIVBytes(orgId, in(data));
      // Header sizes: 24 for the IV prefix, which is its 8 bytes plus a 16-byte CTR IV; 30 for the
      // GCM header, of which the 8-byte prefix and the 12-byte IV make 20.
      assertEquals(data == gcmData ? 30 : 24, header.getInt("seekbytes"));
      final InputStream in = in(data);
      // Skips the header plus OFFSET bytes of ciphertext, and the decrypt below is told OFFSET so
      // that it moves its counter to the same place.
      in.skip(header.getInt("seekbytes") + OFFSET);
      final JSONObject result = agent.getDecryptInputStream(orgId, in, (byte[]) header.get("iv"), false, false, OFFSET, TOKEN);
      // Only the GCM data ends in a 16-byte tag, and only the GCM data gets dotrim true.
      assertEquals(data == gcmData, result.getBoolean("dotrim"));
      assertArrayEquals(tail(), readTrimmed(result));
    }
  }

  @Test
  void ivBytesRefuseNoHeaderAndCompressedData() {
    // PLAIN has no header, so getIVBytes gives E012_1, and setting either boolean of the IV-taking
    // decrypt gives E012_2.
    assertEquals("E012_1", code(() -> agent.getIVBytes(1L, in(PLAIN))));
    assertEquals("E012_2", code(() -> agent.getDecryptInputStream(1L, in(PLAIN), IV16, true, false, OFFSET, TOKEN)));
    assertEquals("E012_2", code(() -> agent.getDecryptInputStream(1L, in(PLAIN), IV16, false, true, OFFSET, TOKEN)));
  }

  @Test
  void fileIdInAnOrgReadsUnderThatOrgOnly() throws Exception {
    final String fileId = id();
    final String orgId = id();
    final byte[] data = encrypt(out -> agent.getEncryptOutputStream(fileId, orgId, out, false, TOKEN));
    assertArrayEquals(PLAIN, agent.getDecryptInputStream(fileId, orgId, in(data), false, TOKEN).readAllBytes());
    assertArrayEquals(tail(), readTrimmed(agent.getDecryptInputStream(fileId, orgId, in(data), false, OFFSET, TOKEN)));
    // Decrypts never create keys, so the KMS does not know org/<other>/file/<fileId> and the
    // answer is E014_2.
    assertEquals("E014_2", code(() -> agent.getDecryptInputStream(fileId, id(), in(data), false, TOKEN)));
  }

  @Test
  void fileIdInAScopeReadsUnderThatScopeOnly() throws Exception {
    final String fileId = id();
    final long scopeId = RANDOM.nextLong();
    final byte[] data = encrypt(out -> agent.getEncryptOutputStream(fileId, scopeId, out, false, TOKEN));
    assertArrayEquals(PLAIN, agent.getDecryptInputStream(fileId, scopeId, in(data), false, TOKEN).readAllBytes());
    assertArrayEquals(tail(), readTrimmed(agent.getDecryptInputStream(fileId, scopeId, in(data), false, OFFSET, TOKEN)));
    // scope/<scopeId + 1>/file/<fileId> was never made, so this gives E014_2, unlike the E012_3
    // that a wrong org id gives in orgIdReadsBackWholeAndFromAnOffset.
    assertEquals("E014_2", code(() -> agent.getDecryptInputStream(fileId, scopeId + 1, in(data), false, TOKEN)));
  }
}
