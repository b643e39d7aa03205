/*
 * Turns bytes into lowercase hexadecimal, two characters per byte, with no separators.
 */
package com.zoho.ear.common.util;

import java.util.HexFormat;

public final class HexConverterUtil {
  private HexConverterUtil() {}

  public static String BASE16_ENCODE(final byte[] bytes) {
    return HexFormat.of().formatHex(bytes);
  }
}
