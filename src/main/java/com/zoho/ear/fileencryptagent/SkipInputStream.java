package com.zoho.ear.fileencryptagent;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Skips by reading: a cipher stream's own skip drops only what it has buffered.
 */
class SkipInputStream extends FilterInputStream {
  SkipInputStream(final InputStream in) {
    super(in);
  }

  @Override
  public long skip(final long n) throws IOException {
    // The read here is this stream's own, so a wrapped cipher stream decrypts what is skipped.
    final byte[] buffer = new byte[8192];
    long skipped = 0;
    while (skipped < n) {
      final int read = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
      // At end of stream it stops short of n. The count returned is what was actually skipped, and
      // 0 for n <= 0.
      if (read == -1) {
        break;
      }
      skipped += read;
    }
    return skipped;
  }
}
