// Stand-in for an Impala server, used for tests and tries; not part of the driver.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

/**
 * A SASL PLAIN server (RFC 4616), which the JDK lacks, registered as a security provider. The
 * callback handler gets a NameCallback and a PasswordCallback holding what the client sent and
 * decides through the AuthorizeCallback.
 */
final class PlainSasl extends Provider
{
    private PlainSasl()
    {
        super("StandInPlainSasl", "1.0", "SASL PLAIN server of the stand-in");
        put("SaslServerFactory.PLAIN", Factory.class.getName());
    }

    /** Registers the provider once. */
    static synchronized void register()
    {
        if (null == Security.getProvider("StandInPlainSasl"))
        {
            Security.addProvider(new PlainSasl());
        }
    }

    /** The factory the provider names. */
    public static final class Factory implements SaslServerFactory
    {
        @Override
        public SaslServer createSaslServer(
                String in_mech, String in_protocol, String in_server, Map<String, ?> in_props, CallbackHandler in_cbh)
        {
            return "PLAIN".equals(in_mech) ? new Server(in_cbh) : null;
        }

        @Override
        public String[] getMechanismNames(Map<String, ?> in_props)
        {
            return new String[] { "PLAIN" };
        }
    }

    private static final class Server implements SaslServer
    {
        private final CallbackHandler m_handler;

        private String m_user;

        Server(CallbackHandler in_handler)
        {
            m_handler = in_handler;
        }

        @Override
        public byte[] evaluateResponse(byte[] in_response) throws SaslException
        {
            String[] parts = new String(in_response, StandardCharsets.UTF_8).split("\0", -1);
            if (3 != parts.length)
            {
                throw new SaslException("Malformed PLAIN response");
            }
            NameCallback name = new NameCallback("user");
            name.setName(parts[1]);
            PasswordCallback pwd = new PasswordCallback("password", false);
            pwd.setPassword(parts[2].toCharArray());
            AuthorizeCallback auth = new AuthorizeCallback(parts[1], parts[0].isEmpty() ? parts[1] : parts[0]);
            try
            {
                m_handler.handle(new Callback[] { name, pwd, auth });
            }
            catch (Exception e)
            {
                throw new SaslException("Authentication failed", e);
            }
            if (!auth.isAuthorized())
            {
                throw new SaslException("Authentication failed for user " + parts[1]);
            }
            m_user = auth.getAuthorizationID();
            return new byte[0];
        }

        @Override
        public String getMechanismName()
        {
            return "PLAIN";
        }

        @Override
        public boolean isComplete()
        {
            return null != m_user;
        }

        @Override
        public String getAuthorizationID()
        {
            // Before evaluateResponse succeeds this gives null, and getNegotiatedProperty always
            // gives null. The SaslServer contract throws IllegalStateException for both before
            // authentication completes.
            return m_user;
        }

        @Override
        public byte[] unwrap(byte[] in_b, int in_off, int in_len)
        {
            throw new IllegalStateException("PLAIN has no security layer");
        }

        @Override
        public byte[] wrap(byte[] in_b, int in_off, int in_len)
        {
            throw new IllegalStateException("PLAIN has no security layer");
        }

        @Override
        public Object getNegotiatedProperty(String in_name)
        {
            return null;
        }

        @Override
        public void dispose()
        {
        }
    }
}
