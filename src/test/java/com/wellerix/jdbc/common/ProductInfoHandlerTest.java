package com.wellerix.jdbc.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.wellerix.support.exceptions.ErrorException;

import org.junit.Test;

public class ProductInfoHandlerTest
{
    @Test
    public void validationFailsWithoutLicenseFile()
    {
        try
        {
            new ProductInfoHandler("absent-test-file.lic", "Test Product").validateLicense();
            fail();
        }
        catch (ErrorException expected)
        {
            assertEquals("LICENSE_FILE_LOCATION_ERROR", expected.getMessageKeyOrText());
        }
    }
}
