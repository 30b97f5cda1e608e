package com.wellerix.hivecommon;

/**
 * Marker for a parsed server version; each platform's IServerVersionUtils interprets its own
 * implementation.
 */
public interface IServerVersion
{
}
