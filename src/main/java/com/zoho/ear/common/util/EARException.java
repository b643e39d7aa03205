package com.zoho.ear.common.util;

/**
 * The agent's checked exception. Its message is the error code, for example E000 for a null
 * refresh token; the codes are listed in the README.
 */
public class EARException extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * The code is the whole message. Tests compare it as it stands.
   */
  public EARException(final String errorCode) {
    super(errorCode);
  }
}
