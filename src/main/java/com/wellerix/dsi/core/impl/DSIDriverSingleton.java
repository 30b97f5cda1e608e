package com.wellerix.dsi.core.impl;

/**
 * Holds the one driver instance of the process. The JDBC entry point sets it.
 */
public final class DSIDriverSingleton
{
    /**
     * Volatile so a driver set on one thread is seen by the others; each set replaces the previous
     * driver.
     */
    private static volatile DSIDriver s_instance;

    /** @return the driver, or null before one is set. */
    public static DSIDriver getInstance()
    {
        return s_instance;
    }

    /** Sets the driver. */
    public static void setInstance(DSIDriver driver)
    {
        s_instance = driver;
    }
}
