package com.wellerix.hivecommon;

/**
 * Authentication mechanisms. The position of each constant is the value of the "AuthMech"
 * connection property, so the order must not change.
 */
public enum AuthMech
{
    /** 0: no authentication. */
    NOAUTH,
    /** 1: Kerberos through SASL GSSAPI. */
    SASL_KERBEROS,
    /** 2: user name only, through SASL PLAIN. */
    SASL_PLAIN_UID,
    /** 3: user name and password. */
    UIDPWD,
    /** 4: no authentication over SSL. */
    NOAUTH_SSL,
    /** 5: user name and password through SASL PLAIN over SSL. */
    SASL_PLAIN_UIDPWD_SSL
}
