package com.wellerix.dsi.core.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.wellerix.dsi.exceptions.IncorrectTypeException;
import com.wellerix.dsi.exceptions.NumericOverflowException;

import java.util.Iterator;

import org.junit.Test;

public class ConnSettingsTest
{
    @Test
    public void requestMapKeysIgnoreCase()
    {
        ConnSettingRequestMap map = new ConnSettingRequestMap();
        map.setProperty("krbAuthType", new Variant(Variant.TYPE_STRING, "1"));
        map.setProperty("KRBAUTHTYPE", new Variant(Variant.TYPE_STRING, "2"));
        assertEquals("2", map.getProperty("KrbAuthType").getString());
        Iterator<String> keys = map.getKeysIterator();
        assertEquals("krbAuthType", keys.next());
        assertFalse(keys.hasNext());
    }

    @Test
    public void variantParsesNumbersAndRejectsOthers() throws Exception
    {
        assertEquals(1, new Variant(Variant.TYPE_STRING, " 1 ").getInt());
        try
        {
            new Variant(Variant.TYPE_STRING, "abc").getInt();
            fail();
        }
        catch (IncorrectTypeException expected)
        {
            assertEquals("INCORRECT_TYPE", expected.getMessageKeyOrText());
        }
        try
        {
            new Variant(Variant.TYPE_STRING, "4000000000").getInt();
            fail();
        }
        catch (NumericOverflowException expected)
        {
            assertEquals("22003", expected.getDiagState().getSqlState());
        }
    }
}
