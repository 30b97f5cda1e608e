package com.wellerix.hivecommon;

/**
 * How Kerberos credentials are found: detected automatically, from a JAAS configuration, or from
 * the ticket cache.
 */
public enum KrbAuthType {
    AUTO_DETECT,
    JAAS,
    TICKET_CACHE
}
