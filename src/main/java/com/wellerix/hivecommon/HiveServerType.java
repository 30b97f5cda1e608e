package com.wellerix.hivecommon;

/**
 * The kind of server the connection talks to ("HiveServerType" property 1 or 2).
 */
public enum HiveServerType
{
    /**
     * Declared in the order of the property values 1 and 2.
     */
    HiveServer1,
    HiveServer2
}
