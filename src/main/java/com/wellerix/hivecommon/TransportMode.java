package com.wellerix.hivecommon;

/**
 * The Thrift transport used to reach the server.
 */
public enum TransportMode
{
    /** A plain socket, without SASL. */
    BINARY,
    /** A socket wrapped by a SASL transport. */
    SASL,
    /** HTTP or HTTPS requests. */
    HTTP
}
