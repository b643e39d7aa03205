package com.zoho.ear.common.util;

import java.security.SecureRandom;

public final class RandomGenerator {
  private static final SecureRandom RANDOM = new SecureRandom();

  private RandomGenerator() {}

  /**
   * Each call gives new bytes from one shared SecureRandom.
   */
  public static byte[] getAESGCMIV() {
    return getRandomBytes(12);
  }

  // Also makes the keys and IVs of the standalone key store.
  static byte[] getRandomBytes(final int length) {
    final byte[] bytes = new byte[length];
    RANDOM.nextBytes(bytes);
    return bytes;
  }
}
