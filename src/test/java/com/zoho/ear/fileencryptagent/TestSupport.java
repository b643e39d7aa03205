package com.zoho.ear.fileencryptagent;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.EARException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.jupiter.api.function.Executable;

import stubs.KMSServer;

final class TestSupport {
  static final String TOKEN = "test-refresh-token";
  static final int OFFSET = 37;
  static final byte[] PLAIN = makePlainText();
  static final byte[] IV16 = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);

  /**
   * Wraps a byte sink in an encrypting stream, usually through a lambda that calls
   * agent.getEncryptOutputStream.
   */
  interface Opener {
    OutputStream open(OutputStream out) throws Exception;
  }

  private TestSupport() {}

  private static byte[] makePlainText() {
    final StringBuilder text = new StringBuilder();
    for (int i = 0; i < 200; i++) {
      text.append("line ").append(i).append(" of the plain text\n");
    }
    return text.toString().getBytes(StandardCharsets.UTF_8);
  }

  static byte[] tail() {
    return Arrays.copyOfRange(PLAIN, OFFSET, PLAIN.length);
  }

  static String id() {
    return UUID.randomUUID().toString();
  }

  static InputStream in(final byte[] bytes) {
    return new ByteArrayInputStream(bytes);
  }

  // Hands over at most 5 bytes a read, as a network or chunked stream may.
  static InputStream chunked(final byte[] bytes) {
    return new FilterInputStream(in(bytes)) {
      @Override
      public int read(final byte[] buffer, final int offset, final int length) throws IOException {
        return super.read(buffer, offset, Math.min(length, 5));
      }
    };
  }

  static byte[] encrypt(final Opener opener) throws Exception {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The encrypting stream is closed before toByteArray, so anything it writes on close is part
    // of the result.
    try (OutputStream encrypting = opener.open(out)) {
      encrypting.write(PLAIN);
    }
    return out.toByteArray();
  }

  // IV_PREFIX data of earlier versions: the prefix, IV16 and the CTR ciphertext under it.
  static byte[] ivPrefixData(final Cipher cipher) throws Exception {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(AgentConstants.IV_PREFIX);
    out.write(IV16);
    // The caller must pass a cipher already set up, presumably for CTR under IV16 as the note
    // above says; doFinal encrypts all of PLAIN in one call.
    out.write(cipher.doFinal(PLAIN));
    return out.toByteArray();
  }

  // Reads an offset result, leaving out the GCM tag where dotrim says so.
  static byte[] readTrimmed(final JSONObject result) throws IOException {
    final byte[] bytes = ((InputStream) result.get("inputstream")).readAllBytes();
    // For example, 5269 bytes read with dotrim true keep the first 5253, which is the length of
    // tail().
    return result.getBoolean("dotrim") ? Arrays.copyOf(bytes, bytes.length - 16) : bytes;
  }

  static String code(final Executable call) {
    // assertThrows fails the test when nothing is thrown or the exception is of another type;
    // otherwise the message is returned for the caller to compare with an error code.
    return assertThrows(EARException.class, call).getMessage();
  }

  // Starts a KMS stand-in on a free port and points the agent at it.
  static KMSServer startKMS() throws Exception {
    // Port 0 lets the system choose a free port, and TOKEN is the only token this server accepts.
    final KMSServer kms = new KMSServer(0, List.of(TOKEN));
    FileEncryptAgent.setKMSModuleURL("http://localhost:" + kms.getPort(), TOKEN);
    return kms;
  }
}
