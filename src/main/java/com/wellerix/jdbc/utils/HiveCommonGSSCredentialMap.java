/*
 * Holds GSS credentials in one shared static map under generated string IDs, locking every read,
 * insert and removal on that map so the counter and entries stay consistent across threads.
 */
package com.wellerix.jdbc.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.ietf.jgss.GSSCredential;

/**
 * Registry of GSS credentials, keyed by generated numeric IDs.
 */
public class HiveCommonGSSCredentialMap {

  private static Map<String, GSSCredential> s_userGSSCredentials = new HashMap<String, GSSCredential>();
  private static int s_userGSSCredentialID = 0;

  public static GSSCredential get(String credentialID) {
    synchronized (s_userGSSCredentials) {
      // Returns null for an unknown ID.
      return s_userGSSCredentials.get(credentialID.toUpperCase(Locale.ENGLISH));
    }
  }

  public static String put(GSSCredential credential) {
    synchronized (s_userGSSCredentials) {
      // Pre-increment under the lock makes IDs "1", "2", and so on, unique per put.
      String credentialID = String.valueOf(++s_userGSSCredentialID);
      s_userGSSCredentials.put(credentialID.toUpperCase(Locale.ENGLISH), credential);
      return credentialID;
    }
  }

  public static void remove(String credentialID) {
    synchronized (s_userGSSCredentials) {
      s_userGSSCredentials.remove(credentialID.toUpperCase(Locale.ENGLISH));
    }
  }
}
