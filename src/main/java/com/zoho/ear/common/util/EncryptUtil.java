/*
 * Runs a cipher once over the first length bytes of a buffer and returns the whole result, which
 * for a GCM encrypt includes the tag. Any cipher failure is logged and reported as E013_2.
 */
package com.zoho.ear.common.util;

import java.security.GeneralSecurityException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

public final class EncryptUtil {
  static final Logger LOGGER = Logger.getLogger(EncryptUtil.class.getName());

  private EncryptUtil() {}

  public static byte[] encryptBytes(final Cipher cipher, final byte[] bytes, final int length) throws EARException {
    try {
      return cipher.doFinal(bytes, 0, length);
    } catch (final GeneralSecurityException e) {
      LOGGER.log(Level.SEVERE, ":::EncryptUtil:::" + "Encryption failed:::", e);
      throw new EARException("E013_2");
    }
  }
}
