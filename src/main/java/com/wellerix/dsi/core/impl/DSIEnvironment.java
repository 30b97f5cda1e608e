package com.wellerix.dsi.core.impl;

import com.wellerix.dsi.core.interfaces.IEnvironment;

/**
 * Base of environments: keeps the driver that created the environment.
 */
public abstract class DSIEnvironment implements IEnvironment
{
    private final DSIDriver m_driver;

    /**
     * @param driver  the driver that creates the environment.
     */
    protected DSIEnvironment(DSIDriver driver)
    {
        m_driver = driver;
    }

    /** @return the driver that created the environment. */
    public DSIDriver getParentDriver()
    {
        // The connection's default warning listener reaches the driver's message source through
        // this.
        return m_driver;
    }
}
