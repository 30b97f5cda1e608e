package com.wellerix.jdbc.core;

import com.wellerix.dsi.core.impl.DSIDriver;
import com.wellerix.support.exceptions.ErrorException;
import com.wellerix.support.exceptions.ExceptionBuilder;
import com.wellerix.support.exceptions.ExceptionUtilities;

/**
 * Base class for drivers. This class handles registering the common error
 * messages for the driver.
 */
public abstract class DSDriver extends DSIDriver {
  /**
   * Joined to this class's package name to form the resource name under which the common messages
   * are registered.
   */
  private static final String COMMON_RESOURCE_NAME = "common_messages";

  public static final int COMMON_ERROR = 105;
  /**
   * Built on COMMON_ERROR, the same component ID the messages are registered under, so its
   * exceptions resolve against that file.
   */
  public static ExceptionBuilder s_CommonMessages = new ExceptionBuilder(COMMON_ERROR);

  protected DSDriver(final String messageFile) throws ErrorException {
    super();
    registerCommonErrorMsg(messageFile);
  }

  /**
   * Register common error messages for the driver.
   *
   * @param messageFile
   */
  private void registerCommonErrorMsg(final String messageFile) {
    // Package of DSDriver itself, not of the subclass, so every driver finds the same common
    // resource.
    StringBuilder builder = new StringBuilder(ExceptionUtilities.getPackageName(DSDriver.class));
    builder.append(".").append(COMMON_RESOURCE_NAME);
    m_msgSrc.registerMessages(builder.toString(), COMMON_ERROR, messageFile);
  }
}
