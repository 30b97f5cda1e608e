package com.wellerix.jdbc.common;

import com.wellerix.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.support.ILogger;
import com.wellerix.support.LogUtilities;

import java.util.Iterator;
import java.util.Locale;

/**
 * Static helpers shared by JDBC connections.
 */
public final class CommonCoreUtils
{
    /** Shown instead of the value of a password setting. */
    private static final String MASK = "****";

    /**
     * Logs the entrance of the calling connection method, the driver version and the connection
     * settings. The values of PWD and of keys ending in "Pwd" (any case) are masked.
     */
    public static void logConnectionFunctionEntrance(ILogger log, ConnSettingRequestMap requestMap, int major,
        int minor, int hotFix, int build)
    {
        // Returns before any string is built, so disabled logging costs nothing.
        if (null == log || !log.isEnabled())
        {
            return;
        }
        LogUtilities.logFunctionEntrance(log);
        LogUtilities.logInfo("Driver version: " + major + "." + minor + "." + hotFix + "." + build, log);
        StringBuilder settings = new StringBuilder("Connection settings: {");
        if (null != requestMap)
        {
            for (Iterator<String> keys = requestMap.getKeysIterator(); keys.hasNext();)
            {
                String key = keys.next();
                // Locale.ROOT keeps the lowercasing independent of the default locale. "PWD",
                // "KeyPwd" and "keypwd" are all masked.
                boolean secret = key.toLowerCase(Locale.ROOT).endsWith("pwd");
                settings.append(key).append('=').append(secret ? MASK : requestMap.getProperty(key).getString());
                // The separator goes only between entries, as in "{A=1, B=2}".
                settings.append(keys.hasNext() ? ", " : "");
            }
        }
        LogUtilities.logInfo(settings.append('}').toString(), log);
    }
}
