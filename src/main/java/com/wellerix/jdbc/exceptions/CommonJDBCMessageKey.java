package com.wellerix.jdbc.exceptions;

/**
 * Message keys for common JDBC errors.
 */

public enum CommonJDBCMessageKey {
  /**
   * Names are used as message keys through name(), so renaming a constant breaks the message
   * lookup.
   */
  CONN_LOGINTIMEOUT_ERR,
  CONN_UNEXP_SESSION_ERR
}
