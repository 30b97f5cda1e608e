/*
 * Abstract base for the driver. The constructor first sets the driver name, a formatted version
 * string and two properties by numeric id. It then registers the message bundle under the
 * component id shared with s_HiveMessages, makes that message source the SQL engine's default, and
 * finally calls setCustomTypeCoercion. Subclasses supply the client factory, query generator and
 * query translator. The message builder and the coercion mapping are static, so every driver
 * instance shares them.
 */
package com.wellerix.hivecommon.core;

import com.wellerix.dsi.core.impl.DSILogger;
import com.wellerix.dsi.core.utilities.Variant;
import com.wellerix.hivecommon.HiveCommonJDBC;
import com.wellerix.hivecommon.api.IHiveClientFactory;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.hivecommon.model.TypeCoercionMap;
import com.wellerix.hivecommon.querytranslation.IQueryGenerator;
import com.wellerix.hivecommon.querytranslation.IQueryTranslator;
import com.wellerix.jdbc.core.DSDriver;
import com.wellerix.sqlengine.SQLEngineGenericContext;
import com.wellerix.support.exceptions.ErrorException;
import com.wellerix.support.exceptions.ExceptionBuilder;
import com.wellerix.support.exceptions.ExceptionUtilities;

import java.text.MessageFormat;

public abstract class HiveJDBCCommonDriver extends DSDriver {
    /**
     * Created from the log file name in the constructor and set to null by unload, after which
     * getDriverLog returns null.
     */
    private DSILogger m_log;
    private String m_componentName;
    private String m_catalogName;

    // Driver version
    public static final String DRIVER_NAME = "ImpalaJDBC";
    public static final int DRIVER_MAJOR_VERSION = 2;
    public static final int DRIVER_MINOR_VERSION = 5;
    public static final int DRIVER_HOT_FIX_VERSION = 38;
    public static final int DRIVER_BUILD_NUMBER = 1058;

    // Resource Bundle Name
    public final static String RESOURCE_NAME = "messages";

    /**
     * Shared by every driver instance; its component id is the one used when messages are
     * registered.
     */
    public static ExceptionBuilder s_HiveMessages = new ExceptionBuilder(HiveCommonJDBC.HIVE_ERROR);

    // Data coersion matrix
    public static TypeCoercionMap[] s_typeCoercionMapping = null;

    /**
     * Constructor
     *
     * @throws ErrorException
     */
    protected HiveJDBCCommonDriver(String componentName, String catalogName, String logFileName) throws ErrorException {
        // The component name goes to the superclass first; m_msgSrc, used below, is inherited from
        // DSDriver.
        super(componentName);
        m_componentName = componentName;
        m_catalogName = catalogName;
        m_log = new DSILogger(logFileName);
        setDefaultProperties();
        // The bundle base name is the package of the runtime class's direct superclass plus
        // ".messages"; a class extending this one directly gets
        // com.wellerix.hivecommon.core.messages.
        StringBuilder resourceBaseName = new StringBuilder(
                ExceptionUtilities.getPackageName(getClass().getSuperclass()));
        resourceBaseName.append(".");
        resourceBaseName.append(RESOURCE_NAME);
        m_msgSrc.registerMessages(resourceBaseName.toString(), HiveCommonJDBC.HIVE_ERROR,
                m_componentName);
        m_msgSrc.setVendorName("ExampleVendor");
        // Set the default message source
        SQLEngineGenericContext.setDefaultMsgSource(m_msgSrc);

        // Get Custom Coersion Mapping
        setCustomTypeCoercion();
    }

    public String getCatalogName() {
        return m_catalogName;
    }

    public abstract IHiveClientFactory getClientFactory();

    public String getComponentName() {
        return m_componentName;
    }

    /**
     * Returns the driver's logger.
     */
    @Override
    public DSILogger getDriverLog() {
        return m_log;
    }

    public abstract IQueryGenerator getQueryGenerator();

    public abstract IQueryTranslator getQueryTranslator();

    /**
     * Sets the custom type coercion mapping; none by default.
     */
    public void setCustomTypeCoercion() {
        // The field is static, so this resets the mapping for every instance. Because the
        // constructor calls this method, an override runs before the subclass's own constructor
        // body and field initializers.
        s_typeCoercionMapping = null;
    }

    /**
     * Unloads the driver.
     */
    public void unload() {
        // release the logger reference
        m_log = null;
    }

    private void setDefaultProperties() throws ErrorException {
        try {
            this.setProperty(DSI_DRIVER_NAME, new Variant(Variant.TYPE_STRING, DRIVER_NAME));
            // Format the version as XX.XX.XX.XXXX
            String strVer = MessageFormat.format(
                    "{0,number,00}.{1,number,00}.{2,number,00}.{3,number,0000}",
                    DRIVER_MAJOR_VERSION, DRIVER_MINOR_VERSION,
                    DRIVER_HOT_FIX_VERSION, DRIVER_BUILD_NUMBER);
            // With 2, 5, 38 and 1058 the pattern above yields "02.05.38.1058".
            setProperty(DSI_DRIVER_VERSION, new Variant(
                    Variant.TYPE_STRING, strVer));
            setProperty(10, new Variant(
                    Variant.TYPE_INT32, 1));
            setProperty(1000, new Variant(
                    5, (short) 1));
        } catch (Throwable e) {
            // Any Throwable raised while setting these properties, errors included, is rethrown as
            // a general ErrorException keyed DRIVER_DEFAULT_PROP_ERR.
            throw s_HiveMessages
                    .createGeneralException(HiveJDBCMessageKey.DRIVER_DEFAULT_PROP_ERR
                            .name());
        }
    }

}
