package com.zoho.ear.common.util;

import java.nio.charset.StandardCharsets;

/**
 * ASCII markers, so their bytes don't depend on the platform charset.
 */
public final class AgentConstants {
  // Heads a 12-byte GCM IV and, on id calls, a little-endian 2-byte length and the id.
  public static final byte[] GCM_PREFIX = "EARGCMIV".getBytes(StandardCharsets.US_ASCII);
  // Heads a 16-byte CTR IV. Data of earlier versions only: nothing here writes it.
  public static final byte[] IV_PREFIX = "EARCTRIV".getBytes(StandardCharsets.US_ASCII);

  private AgentConstants() {}
}
