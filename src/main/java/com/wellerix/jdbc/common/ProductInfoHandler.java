package com.wellerix.jdbc.common;

import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.support.exceptions.ErrorException;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.CodeSource;

/**
 * Checks the driver licence. The licence file is looked for only in the folder that holds the
 * driver's jar, or the class folder when the driver runs from classes, found from the code source
 * of this class; nothing changes that place.
 */
public class ProductInfoHandler
{
    private final String m_licenseFileName;
    private final String m_productName;

    /**
     * @param licenseFileName  the name of the licence file.
     * @param productName      the product the licence must name.
     */
    public ProductInfoHandler(String licenseFileName, String productName)
    {
        m_licenseFileName = licenseFileName;
        m_productName = productName;
    }

    /**
     * Validates the licence.
     *
     * @throws ErrorException LICENSE_FILE_LOCATION_ERROR when the driver's folder cannot be found or
     *         holds no such file, LICENSE_FILE_READ_ERROR when the file cannot be read, and
     *         LICENSE_VALIDATION_ERROR when the file does not name the product.
     */
    public void validateLicense() throws ErrorException
    {
        // The file is looked for only next to the driver; a bare name never resolves against the
        // working directory.
        File file = new File(getDriverFolder(), m_licenseFileName);
        // False both for a missing file and for a directory of that name.
        if (!file.isFile())
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.LICENSE_FILE_LOCATION_ERROR.name(), file.getPath());
        }
        String content;
        try
        {
            // The whole file is read as UTF-8 text.
            content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        catch (IOException | RuntimeException e)
        {
            // RuntimeExceptions (such as a SecurityException) are reported as read errors too,
            // with the original as the cause. String.valueOf turns a null message into "null".
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.LICENSE_FILE_READ_ERROR.name(),
                new String[] { String.valueOf(e.getMessage()) }, e);
        }
        // A null product name always fails. The match is a plain case-sensitive substring test.
        if (null == m_productName || !content.contains(m_productName))
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.LICENSE_VALIDATION_ERROR.name(), file.getPath());
        }
    }

    /**
     * @return the folder that holds the jar or the class folder of this class.
     */
    private static File getDriverFolder() throws ErrorException
    {
        try
        {
            // getCodeSource may return null. The resulting NullPointerException, like a non-file
            // location rejected by new File, is caught below as a location error.
            CodeSource source = ProductInfoHandler.class.getProtectionDomain().getCodeSource();
            File location = new File(source.getLocation().toURI());
            // For a jar, this is the jar's folder; for a class folder, the folder itself.
            return location.isDirectory() ? location : location.getParentFile();
        }
        catch (URISyntaxException | RuntimeException e)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.LICENSE_FILE_LOCATION_ERROR.name(),
                new String[] { String.valueOf(e.getMessage()) }, e);
        }
    }
}
