/*
 * Serves the receiving side of a remote authentication. RemoteAuthenticationMechanism on another
 * server sends a request carrying ACTION, and this helper runs the local authenticator for the
 * given credentials and answers with a JSON header. match tests an action name against ACTION.
 * exec reads the three credential fields, authenticates, and writes either ok=true or ok=false
 * together with the encoded exception.
 */
package com.jalretia.mobile.v2.engine.authentication;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.InvalidPacketError;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.authentication.AuthenticationMechanism;
import com.jalretia.mobile.v2.as.authentication.AuthenticatorFactory;
import com.jalretia.mobile.v2.as.exceptions.SerializableException;
import com.jalretia.mobile.v2.as.requests.ClientRequestInfo;
import com.jalretia.mobile.v2.engine.requests.RemoteClientRequestInfo;

@Singleton
public class RemoteAuthenticationHelper {

    /**
     * RemoteAuthenticationMechanism also sends this value as its action, so both sides agree on
     * the name.
     */
    public static final String ACTION = "remoteAuth";

    private final AuthenticatorFactory mAuthenticatorFactory;

    @Inject
    public RemoteAuthenticationHelper(AuthenticatorFactory authenticatorFactory) {
        mAuthenticatorFactory = authenticatorFactory;
    }

    public boolean match(String action) {
        return action.equals(ACTION);
    }

    public void exec(ZELinkStream stream, JSONObject request) throws InvalidPacketError {
        String username = request.getString("username");
        String password = request.getString("password");
        String deviceId = request.getString("deviceId");

        JSONObject response = new JSONObject();

        // Only a SerializableException becomes an ok=false reply. Its encoded form is sent so the
        // caller can decode it and rethrow the same exception type. Any other exception leaves
        // exec without a header being written.
        try {
            authenticate(username, password, deviceId);
            response.put("ok", true);
        } catch (SerializableException e) {
            ZELog.mobile.warn("Invalid authentication for " + username + ".");
            response.put("ok", false);
            response.put("exception", e.encode());
        }

        stream.writeHeader(response);
    }

    private void authenticate(String username, String password, String deviceId) throws SerializableException {
        ClientRequestInfo clientRequestInfo = new RemoteClientRequestInfo(username, password, deviceId);
        // The authenticator is chosen for a RemoteClientRequestInfo built from the three received
        // strings. The returned Context is discarded, because only whether authenticate throws
        // decides the reply.
        AuthenticationMechanism authenticationMechanism = mAuthenticatorFactory.getAuthenticator(clientRequestInfo, false);
        authenticationMechanism.authenticate();
    }
}
