/*
 * Turns a key source and an IV into an initialised AES cipher for the stream classes. The public
 * overloads differ only in where the key comes from: raw caller bytes, a KMS key named file/F,
 * org/O, org/O/file/F or scope/S/file/F, or a standalone key file indexed by file id. The shorter
 * overloads fill in a null IV and offset 0. Every path ends in initCipher, which picks the
 * provider and sets up either GCM or a CTR counter moved to the requested offset. KMS, Redis and
 * file failures come out as EARException codes.
 */
package com.zoho.ear.common.util;

import com.zoho.ear.agent.util.KMSRedisUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Makes initialised ciphers under the caller's key, a KMS key or a standalone key. Every KMS or
 * standalone key is a 32-byte AES key with a 16-byte IV of its own, kept as {"key","iv"} in
 * Base64. Mode 1 encrypts and makes the key where there is none; any other mode decrypts, and 0
 * reads the key from Redis first when Redis is in use.
 */
public final class CipherHandler {
  static final Logger LOGGER = Logger.getLogger(CipherHandler.class.getName());

  private CipherHandler() {}

  public static Cipher generateCipher(final byte[] key, final byte[] iv, final int mode, final String transformation) throws EARException {
    // There is no stored IV to fall back on here, so the caller's iv is used exactly as given.
    return initCipher(key, iv, mode, 0, transformation);
  }

  public static Cipher generateCipher(final String fileId, final int mode, final String refreshToken, final String transformation) throws EARException {
    return generateCipher(fileId, mode, refreshToken, null, 0, transformation);
  }

  public static Cipher generateCipher(final String fileId, final int mode, final String refreshToken, final byte[] iv, final String transformation) throws EARException {
    return generateCipher(fileId, mode, refreshToken, iv, 0, transformation);
  }

  public static Cipher generateCipher(final String fileId, final int mode, final String refreshToken, final byte[] iv, final long offset, final String transformation) throws EARException {
    // The file id alone names the key; for example, file id report.txt becomes the KMS name
    // file/report.txt.
    return keyCipher(getKMSKey("file/" + fileId, mode, refreshToken), iv, mode, offset, transformation);
  }

  public static Cipher generateCipher(final long orgId, final int mode, final String refreshToken, final String transformation) throws EARException {
    return generateCipher(orgId, mode, refreshToken, null, 0, transformation);
  }

  public static Cipher generateCipher(final long orgId, final int mode, final String refreshToken, final byte[] iv, final String transformation) throws EARException {
    return generateCipher(orgId, mode, refreshToken, iv, 0, transformation);
  }

  public static Cipher generateCipher(final long orgId, final int mode, final String refreshToken, final byte[] iv, final long offset, final String transformation) throws EARException {
    return keyCipher(getKMSKey("org/" + orgId, mode, refreshToken), iv, mode, offset, transformation);
  }

  public static Cipher generateCipher(final String fileId, final String orgId, final int mode, final String refreshToken, final byte[] iv, final String transformation) throws EARException {
    return generateCipher(fileId, orgId, mode, refreshToken, iv, 0, transformation);
  }

  public static Cipher generateCipher(final String fileId, final String orgId, final int mode, final String refreshToken, final byte[] iv, final long offset, final String transformation) throws EARException {
    // Uses the same getKeyName as MigrationHandler, so a key moved to a new org is found here
    // under org/<new>/file/<id>.
    return keyCipher(getKMSKey(getKeyName(fileId, orgId), mode, refreshToken), iv, mode, offset, transformation);
  }

  public static Cipher generateCipher(final String fileId, final long scopeId, final int mode, final String refreshToken, final byte[] iv, final String transformation) throws EARException {
    return generateCipher(fileId, scopeId, mode, refreshToken, iv, 0, transformation);
  }

  public static Cipher generateCipher(final String fileId, final long scopeId, final int mode, final String refreshToken, final byte[] iv, final long offset, final String transformation) throws EARException {
    return keyCipher(getKMSKey("scope/" + scopeId + "/file/" + fileId, mode, refreshToken), iv, mode, offset, transformation);
  }

  public static Cipher generateCipher(final String fileId, final int mode, final String transformation) throws EARException {
    return generateCipher(fileId, mode, null, 0, transformation);
  }

  public static Cipher generateCipher(final String fileId, final int mode, final byte[] iv, final String transformation) throws EARException {
    return generateCipher(fileId, mode, iv, 0, transformation);
  }

  public static Cipher generateCipher(final String fileId, final int mode, final byte[] iv, final long offset, final String transformation) throws EARException {
    return keyCipher(getStandAloneKey(fileId, mode), iv, mode, offset, transformation);
  }

  // The KMS name of the key of a file id in an org, which MigrationHandler moves.
  public static String getKeyName(final String fileId, final String orgId) {
    return "org/" + orgId + "/file/" + fileId;
  }

  private static JSONObject getKMSKey(final String keyName, final int mode, final String refreshToken) throws EARException {
    // Only mode 0 reads the cache. Mode 1 (encrypt) must reach the KMS so that the key can be
    // made, and mode 2 (Cipher.DECRYPT_MODE) also goes to the KMS.
    if (mode == 0 && AgentConfiguration.isRedisUsed()) {
      final String cachedKey = KMSRedisUtil.getKey(keyName);
      if (cachedKey != null) {
        LOGGER.log(Level.FINE, ":::CipherHandler:::" + "Key read from Redis:::{0}", new Object[] {keyName});
        return new JSONObject(cachedKey);
      }
    }
    // create is true only for Cipher.ENCRYPT_MODE. A decrypt for a name the KMS lacks therefore
    // gets a 404, which becomes E014_2, instead of a fresh key.
    final JSONObject request = new JSONObject().put("keyId", keyName).put("create", mode == Cipher.ENCRYPT_MODE);
    final JSONObject key = AgentConfiguration.postToKMS("/key", refreshToken, request);
    // Every KMS answer is written to Redis whenever Redis is in use, whatever the mode, so a later
    // mode-0 call finds it there.
    if (AgentConfiguration.isRedisUsed()) {
      KMSRedisUtil.setKey(keyName, key.toString());
    }
    return key;
  }

  // The standalone key store: a JSON file of {"fileId": {"key","iv"}}, read at each call.
  private static synchronized JSONObject getStandAloneKey(final String fileId, final int mode) throws EARException {
    // The method is synchronized on the class, which makes the read, the addition and the rewrite
    // of the key file one step for all threads of this process. Two encrypts of a new id in this
    // process therefore cannot each store a different key.
    final Path keyFile = Path.of(AgentConfiguration.getStandAloneKeyFile());
    try {
      // A missing file counts as an empty store, so the first encrypt creates the file.
      final JSONObject keys = Files.exists(keyFile) ? new JSONObject(Files.readString(keyFile)) : new JSONObject();
      if (!keys.has(fileId)) {
        if (mode != Cipher.ENCRYPT_MODE) {
          LOGGER.log(Level.SEVERE, ":::CipherHandler:::" + "No standalone key for the FileId:::{0}", new Object[] {fileId});
          throw new EARException("E014_2");
        }
        final Base64.Encoder encoder = Base64.getEncoder();
        keys.put(fileId, new JSONObject()
            .put("key", encoder.encodeToString(RandomGenerator.getRandomBytes(32)))
            .put("iv", encoder.encodeToString(RandomGenerator.getRandomBytes(16))));
        // Rewrites the whole file, with every existing key plus the new one.
        Files.writeString(keyFile, keys.toString());
      }
      return keys.getJSONObject(fileId);
    } catch (final IOException e) {
      LOGGER.log(Level.SEVERE, ":::CipherHandler:::" + "Standalone key file could not be used:::{0}:::{1}", new Object[] {keyFile, e});
      throw new EARException("E015_1");
    }
  }

  // A null IV is the key's own IV: headerless data is CTR under it.
  private static Cipher keyCipher(final JSONObject key, final byte[] iv, final int mode, final long offset, final String transformation) throws EARException {
    final Base64.Decoder decoder = Base64.getDecoder();
    // The caller's IV takes precedence; a null IV means the 16-byte IV stored with the key is
    // used.
    final byte[] cipherIv = iv != null ? iv : decoder.decode(key.getString("iv"));
    return initCipher(decoder.decode(key.getString("key")), cipherIv, mode, offset, transformation);
  }

  /**
   * A transformation ending in BC is the rest of its name from the BouncyCastle provider. GCM takes
   * a 12-byte IV and a 128-bit tag. CTR is moved on to plaintext byte offset: the counter by
   * offset / 16 blocks and offset % 16 keystream bytes used up.
   */
  private static Cipher initCipher(final byte[] key, final byte[] iv, final int mode, final long offset, final String transformation) throws EARException {
    // Any mode other than 1 decrypts, so modes 0 and 2 both give Cipher.DECRYPT_MODE.
    final int cipherMode = mode == Cipher.ENCRYPT_MODE ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
    final SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
    try {
      final Cipher cipher;
      // For example, AES/GCM/NoPaddingBC asks the BC provider for AES/GCM/NoPadding. That provider
      // must already be registered, or getInstance throws and the failure is reported as E013_1.
      if (transformation.endsWith("BC")) {
        cipher = Cipher.getInstance(transformation.substring(0, transformation.length() - 2), "BC");
      } else {
        cipher = Cipher.getInstance(transformation);
      }
      if (transformation.contains("/GCM/")) {
        cipher.init(cipherMode, keySpec, new GCMParameterSpec(128, iv));
      } else {
        // Reads the IV as an unsigned 128-bit number and adds the number of whole blocks; for
        // example, offset 40 adds 2.
        final byte[] counter = new BigInteger(1, iv).add(BigInteger.valueOf(offset / 16)).toByteArray();
        final byte[] counterIv = new byte[16];
        // toByteArray may return 17 bytes (a leading sign byte) or fewer than 16. Copying the low
        // min(length, 16) bytes right-aligned into zeroes always gives 16 bytes, and any carry
        // past 128 bits is dropped, so an all-0xff IV plus one block wraps to zero.
        final int length = Math.min(counter.length, 16);
        System.arraycopy(counter, counter.length - length, counterIv, 16 - length, length);
        cipher.init(cipherMode, keySpec, new IvParameterSpec(counterIv));
        // Encrypts offset % 16 zero bytes and discards the result, to use up the keystream inside
        // the block. For offset 40 that is 8 bytes, so the next byte fed in pairs with plaintext
        // byte 40.
        cipher.update(new byte[(int) (offset % 16)]);
      }
      return cipher;
    } catch (final GeneralSecurityException e) {
      LOGGER.log(Level.SEVERE, ":::CipherHandler:::" + "Cipher could not be made:::{0}:::{1}", new Object[] {transformation, e});
      throw new EARException("E013_1");
    }
  }
}
