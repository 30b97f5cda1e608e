package com.wellerix.hivecommon.api;

import com.wellerix.hivecommon.HiveJDBCSettings;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Supplies the user name and password of the settings to the SASL PLAIN client.
 */
public class SaslCallbackHandler implements CallbackHandler
{
    /**
     * The settings are read on every callback rather than copied here, so the user name and
     * password in effect at handshake time are the ones sent.
     */
    private final HiveJDBCSettings m_settings;

    /**
     * @param settings the connection settings holding the user name and password.
     */
    public SaslCallbackHandler(HiveJDBCSettings settings)
    {
        m_settings = settings;
    }

    /**
     * Answers name and password callbacks. A missing password is given as an empty one, because
     * the PLAIN mechanism refuses none.
     */
    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
    {
        // Callbacks are answered in the order given. The first callback of another kind ends the
        // loop, so any later callbacks stay unanswered.
        for (Callback callback : callbacks)
        {
            if (callback instanceof NameCallback)
            {
                ((NameCallback)callback).setName(m_settings.m_username);
            }
            else if (callback instanceof PasswordCallback)
            {
                String password = m_settings.m_password;
                ((PasswordCallback)callback).setPassword(
                        null == password ? new char[0] : password.toCharArray());
            }
            else
            {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
