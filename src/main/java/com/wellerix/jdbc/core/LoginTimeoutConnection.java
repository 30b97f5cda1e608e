package com.wellerix.jdbc.core;

import com.wellerix.dsi.core.impl.DSIConnection;
import com.wellerix.dsi.core.interfaces.IEnvironment;
import com.wellerix.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.dsi.exceptions.BadAuthException;
import com.wellerix.jdbc.exceptions.CommonJDBCMessageKey;
import com.wellerix.support.exceptions.DiagState;
import com.wellerix.support.exceptions.ErrorException;

import java.sql.DriverManager;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Foundation class for connections that have a timeout for establishing the connection.
 */
public abstract class LoginTimeoutConnection extends DSIConnection {
  protected final static int LOGIN_TIMEOUT_DISABLED = 0;

  /**
   * Constructor for a Connection instance.
   *
   * @param env
   *          Base Environment for the connection.
   */
  protected LoginTimeoutConnection(IEnvironment env) throws ErrorException {
    super(env);
  }

  /**
   * Establishes the connection to the server using the connection options.
   * @param in_requestMap
   *          A map of the connection's configuration options.
   */
  @Override
  public final void connect(final ConnSettingRequestMap in_requestMap) throws ErrorException {


    final int timeout = getLoginTimeOut();

    // Zero, the DriverManager default, or a negative value connects on the caller's thread with no
    // limit.
    if (LOGIN_TIMEOUT_DISABLED < timeout) {

      // Use executor-framework to establish connection so that the call can
      // be terminated if exceeds threshold for timeout
      ExecutorService executor = Executors.newSingleThreadExecutor();
      Future<Boolean> future = null;
      try {
        future = executor.submit(new Callable<Boolean>() {
          @Override
          public Boolean call() throws ErrorException {
            // The timeout is passed on as well, so the driver can bound its own network calls.
            establishConnection(in_requestMap, timeout);

            return true;
          }
        });

        // Wait for the connection to be established
        future.get(timeout, TimeUnit.SECONDS);
      } catch (TimeoutException toe) {
        // Interrupt the thread running establishConnection() call
        future.cancel(true);
        // A timeout becomes a DIAG_CONN_TIMEOUT_EXPIRED error, not a general session error.
        handleException(toe);
      } catch (ExecutionException eException) {
        // Interrupt the thread running establishConnection() call
        future.cancel(true);
        // The real failure is the cause inside the ExecutionException; handleException unwraps it.
        handleException(eException);
      } catch (Exception oException) {
        // Interrupt the thread running establishConnection() call
        future.cancel(true);
        handleException(oException);
      } finally {
        // Threads are not kept between calls; each connect with a timeout creates and releases its
        // own executor.
        executor.shutdown();
      }

    } else {
      establishConnection(in_requestMap, LOGIN_TIMEOUT_DISABLED);
    }
  }

  /**
   * Perform connection establishment to the driver. The implementation is
   * specific to each driver.
   *
   * @param in_requestMap
   *          A map of the connection's configuration options.
   * @param in_timeout
   *          The value of connection timeout in seconds
   * @throws ErrorException
   * @throws BadAuthException
   */
  protected abstract void establishConnection(final ConnSettingRequestMap in_requestMap,
      final int in_timeout) throws ErrorException, BadAuthException;

  /**
   * To re-raise the exception to contain detail meaningful to customers
   *
   * @param exp
   *          An instance of the exception
   * @throws ErrorException
   */
  protected void handleException(Exception exp) throws ErrorException {

    // A timeout needs its own check: it is not an ExecutionException, so its cause is not the
    // driver error.
    if (null != exp && exp instanceof java.util.concurrent.TimeoutException) {
      throw new ErrorException(DiagState.DIAG_CONN_TIMEOUT_EXPIRED, DSDriver.COMMON_ERROR,
          CommonJDBCMessageKey.CONN_LOGINTIMEOUT_ERR.name(), new String[] { "None" });
    } else if (null != exp) {
      // An ErrorException from establishConnection arrives wrapped by the Future and is rethrown
      // unchanged.
      Throwable cause = exp.getCause();
      if (null != cause && cause instanceof ErrorException) {
        // Rethrow the underlying driver exception
        throw (ErrorException) cause;
      } else if (null != exp.getMessage()) {
        throw DSDriver.s_CommonMessages.createGeneralException(
            CommonJDBCMessageKey.CONN_UNEXP_SESSION_ERR.name(), exp.getMessage());
      }
    }

    // Reached for null input or an exception with no message; this method never returns normally.
    throw DSDriver.s_CommonMessages.createGeneralException(
        CommonJDBCMessageKey.CONN_UNEXP_SESSION_ERR.name(), "Unknown");
  }
  
  /**
   * Get JDBC property LoginTimeOut.
   *
   * @return int LoginTimeOut
   */
  private int getLoginTimeOut() {
    
    // Use DriverManager's login timeout in seconds
    return DriverManager.getLoginTimeout();
  }
}
