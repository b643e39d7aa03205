package com.zoho.ear.fileencryptagent;

import java.util.Arrays;

final class GCMUtil {
  private GCMUtil() {}

  /**
   * The 12-byte GCM IV followed by the 32-bit big-endian counter 2, where GCM's first data block
   * starts. AES/CTR from there reads GCM data at any offset, but for the 16-byte tag at its end.
   */
  static byte[] convertToCTRIv(final byte[] iv) {
    final byte[] ctrIv = Arrays.copyOf(iv, 16);
    // copyOf leaves bytes 12 to 14 at zero, so only the last byte needs setting. Counter 1 is kept
    // for the tag.
    ctrIv[15] = 2;
    return ctrIv;
  }
}
