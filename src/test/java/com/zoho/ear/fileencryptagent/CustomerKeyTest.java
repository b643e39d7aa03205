/*
 * Checks the agent with a key that the caller passes as Base64 instead of a KMS key. It covers
 * round trips with and without gzip, reads from an offset, reads of data made by a CTR cipher
 * under the raw key bytes, and the error codes for a bad key and a missing header.
 */
package com.zoho.ear.fileencryptagent;

import static com.zoho.ear.fileencryptagent.TestSupport.IV16;
import static com.zoho.ear.fileencryptagent.TestSupport.OFFSET;
import static com.zoho.ear.fileencryptagent.TestSupport.PLAIN;
import static com.zoho.ear.fileencryptagent.TestSupport.chunked;
import static com.zoho.ear.fileencryptagent.TestSupport.code;
import static com.zoho.ear.fileencryptagent.TestSupport.encrypt;
import static com.zoho.ear.fileencryptagent.TestSupport.in;
import static com.zoho.ear.fileencryptagent.TestSupport.ivPrefixData;
import static com.zoho.ear.fileencryptagent.TestSupport.tail;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.common.util.RandomGenerator;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CustomerKeyTest {
  /**
   * 32 ASCII bytes, which makes an AES-256 key.
   */
  private static final byte[] KEY_BYTES = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
  private static final String KEY = Base64.getEncoder().encodeToString(KEY_BYTES);
  private static FileEncryptAgent agent;

  @BeforeAll
  static void start() throws Exception {
    agent = FileEncryptAgent.getInstance();
  }

  @Test
  void readsBackWithAndWithoutGzip() throws Exception {
    for (final boolean gzip : new boolean[] {false, true}) {
      final byte[] data = encrypt(out -> agent.getEncryptOutputStream(KEY, out, gzip));
      assertArrayEquals(PLAIN, agent.getDecryptInputStream(KEY, in(data), gzip).readAllBytes());
      assertArrayEquals(PLAIN, agent.getDecryptInputStream(KEY, chunked(data), gzip).readAllBytes());
    }
  }

  @Test
  void readsIVPrefixData() throws Exception {
    // generateCipher with raw key bytes passes offset 0 to initCipher, so the CTR counter starts
    // at IV16 itself.
    final byte[] data = ivPrefixData(CipherHandler.generateCipher(KEY_BYTES, IV16, Cipher.ENCRYPT_MODE, "AES/CTR/NoPadding"));
    assertArrayEquals(PLAIN, agent.getDecryptInputStream(KEY, in(data), false).readAllBytes());
  }

  @Test
  void readsFromAnOffsetWithAndWithoutGzip() throws Exception {
    for (final boolean gzip : new boolean[] {false, true}) {
      final byte[] data = encrypt(out -> agent.getEncryptOutputStream(KEY, out, gzip));
      assertArrayEquals(tail(), agent.getDecryptInputStream(KEY, in(data), gzip, OFFSET).readAllBytes());
    }
  }

  @Test
  void encryptsAWholeStreamInMemory() throws Exception {
    // The output of getEncryptInputStream goes straight into the two-argument decrypt, with no
    // copy in between, and must give PLAIN back.
    assertArrayEquals(PLAIN, agent.getDecryptInputStream(KEY, agent.getEncryptInputStream(KEY, in(PLAIN))).readAllBytes());
  }

  @Test
  void refusesAShortKeyAndDataWithoutHeader() {
    // getAESGCMIV returns 12 random bytes, and 12 bytes is not an AES key length, so both encrypt
    // forms refuse the key with E011_1.
    final String shortKey = Base64.getEncoder().encodeToString(RandomGenerator.getAESGCMIV());
    assertEquals("E011_1", code(() -> agent.getEncryptOutputStream(shortKey, new ByteArrayOutputStream(), false)));
    assertEquals("E011_1", code(() -> agent.getEncryptInputStream(shortKey, in(PLAIN))));
    // PLAIN is fed in as if it were encrypted; with no header at its start, both decrypt forms
    // give E011_2.
    assertEquals("E011_2", code(() -> agent.getDecryptInputStream(KEY, in(PLAIN), false)));
    assertEquals("E011_2", code(() -> agent.getDecryptInputStream(KEY, in(PLAIN))));
  }
}
