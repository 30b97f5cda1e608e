package com.wellerix.jdbc.kerberos;

import com.wellerix.support.ILogger;
import com.wellerix.support.LogUtilities;

import java.security.AccessController;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Looks up a Kerberos subject. Each lookup returns null when it finds none.
 */
public final class Kerberos
{
    /** The JAAS login entry read by {@link #getSubjectViaJAASConfig}. */
    public static final String JAAS_ENTRY_NAME = "Client";

    /**
     * The Krb5LoginModule class of the JDK.
     */
    private static final String KRB5_LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";

    /**
     * @return the subject of the current AccessControlContext when it holds a Kerberos ticket or
     *         principal, else null.
     */
    public static Subject getSubjectViaAccessControlContext(ILogger log)
    {
        LogUtilities.logFunctionEntrance(log);
        Subject subject;
        try
        {
            // Any runtime failure of the lookup, such as a SecurityException, counts as no
            // subject.
            subject = Subject.getSubject(AccessController.getContext());
        }
        catch (RuntimeException e)
        {
            LogUtilities.logDebug("No subject in the AccessControlContext: " + e, log);
            return null;
        }
        // A subject with no Kerberos ticket and no Kerberos principal, such as one with only other
        // credentials, is not returned.
        boolean kerberos = null != subject && (!subject.getPrivateCredentials(KerberosTicket.class).isEmpty()
            || !subject.getPrincipals(KerberosPrincipal.class).isEmpty());
        return kerberos ? subject : null;
    }

    /**
     * Logs in with the JAAS configuration entry {@value #JAAS_ENTRY_NAME}.
     *
     * @return the logged-in subject, or null when there is no JAAS configuration or no such entry.
     * @throws LoginException when the login of the entry fails.
     */
    public static Subject getSubjectViaJAASConfig(ILogger log) throws LoginException
    {
        LogUtilities.logFunctionEntrance(log);
        Configuration config;
        try
        {
            // Failing to load a configuration, for example when none is set up, counts as no
            // configuration rather than an error.
            config = Configuration.getConfiguration();
        }
        catch (RuntimeException e)
        {
            LogUtilities.logDebug("No JAAS configuration: " + e, log);
            return null;
        }
        // Null when the configuration has no such entry.
        AppConfigurationEntry[] entries = config.getAppConfigurationEntry(JAAS_ENTRY_NAME);
        if (null == entries || 0 == entries.length)
        {
            LogUtilities.logDebug("No JAAS entry " + JAAS_ENTRY_NAME, log);
            return null;
        }
        // Unlike a missing configuration, a failed login of an existing entry propagates as
        // LoginException.
        return login(JAAS_ENTRY_NAME, config);
    }

    /**
     * Logs in from the Kerberos ticket cache, without prompting.
     *
     * @return the logged-in subject.
     * @throws LoginException when the cache holds no usable ticket.
     */
    public static Subject getSubjectViaTicketCache(ILogger log) throws LoginException
    {
        LogUtilities.logFunctionEntrance(log);
        final Map<String, String> options = new HashMap<String, String>();
        options.put("useTicketCache", "true");
        // No callback handler is passed to the login, so the module must fail rather than ask for
        // a password.
        options.put("doNotPrompt", "true");
        Configuration config = new Configuration()
        {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name)
            {
                // The same entry is returned for any name, so the name given to login needs no
                // matching entry.
                return new AppConfigurationEntry[] { new AppConfigurationEntry(KRB5_LOGIN_MODULE,
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
            }
        };
        return login("TicketCache", config);
    }

    private static Subject login(String entryName, Configuration config) throws LoginException
    {
        // A fresh subject for each login, with no callback handler.
        LoginContext context = new LoginContext(entryName, new Subject(), null, config);
        context.login();
        // The subject passed in above, now filled by the login modules.
        return context.getSubject();
    }
}
