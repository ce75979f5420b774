/*
 * Authenticates a user by asking the server that hosts the account to run its own authentication,
 * through a ZELink request answered by RemoteAuthenticationHelper. authenticate sends the
 * username, password and device id to the account's server hostname and reads back a JSON reply.
 * An ok reply yields a Context. A reply carrying an encoded exception is decoded with a Jackson
 * reader and rethrown. Any other reply, or a transport error, becomes
 * FailedRemoteAuthenticationException.
 */
package com.jalretia.mobile.v2.engine.authentication;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.authentication.AuthenticationMechanism;
import com.jalretia.mobile.v2.as.exceptions.SerializableException;
import com.jalretia.mobile.v2.as.exceptions.authentication.FailedRemoteAuthenticationException;
import com.jalretia.mobile.v2.as.exceptions.authentication.InvalidAuthenticationCredentialException;
import com.jalretia.mobile.v2.as.exceptions.authentication.InvalidAuthenticationException;
import com.jalretia.mobile.v2.as.requests.ClientRequestInfo;

import java.io.IOException;

import org.openzal.zal.Account;
import org.openzal.zal.Utils;

public class RemoteAuthenticationMechanism implements AuthenticationMechanism {

    private final ZEClientHelper mClientHelper;
    private final Account mAccount;
    private final ClientRequestInfo mClientRequestInfo;

    private AuthenticationMechanism mFallback;

    public RemoteAuthenticationMechanism(
            ZEClientHelper clientHelper,
            Account account,
            ClientRequestInfo clientRequestInfo
            ) {
        mClientHelper = clientHelper;
        mAccount = account;
        mClientRequestInfo = clientRequestInfo;
    }

    /**
     * Reads the exception sent back by the remote server
     **/
    private static final ObjectReader sJsonReader;

    static {
        // Default typing makes Jackson take the concrete class from type information in the JSON.
        // The validator admits only subtypes of SerializableException, so when another class is
        // named, readValue throws an IOException instead of creating that object. authenticate
        // then maps that IOException to InvalidAuthenticationCredentialException.
        ObjectMapper om = new ObjectMapper();
        PolymorphicTypeValidator typeValidator = BasicPolymorphicTypeValidator.builder()
                .allowIfSubType(SerializableException.class)
                .build();
        om.activateDefaultTyping(typeValidator, ObjectMapper.DefaultTyping.OBJECT_AND_NON_CONCRETE);
        sJsonReader = om.reader(SerializableException.class);
    }

    @Override
    public Context authenticate() throws InvalidAuthenticationException {
        // The account's home server is the one asked, and its hostname is also reported in
        // FailedRemoteAuthenticationException.
        String remoteServerAddress = mAccount.getServerHostname();
        try {

            JSONObject response = sendRequest(remoteServerAddress,
                    mClientRequestInfo.getUsername(),
                    mClientRequestInfo.getPassword(),
                    mClientRequestInfo.getDeviceId()
            );

            // A missing ok field counts as false, so the reply goes on to the exception checks
            // below.
            if (response.optBoolean("ok", false)) {
                return new Context(mAccount, mClientRequestInfo);
            }

            if (response.has("exception")) {
                String jsonException = response.getString("exception");
                try {

                    // The decoded exception is rethrown as it is, so callers see the same
                    // exception type that the remote authenticator raised.
                    throw (InvalidAuthenticationException) sJsonReader.readValue(jsonException);

                } catch (IOException e) {

                    // Exception JSON that cannot be read or is rejected is reported as bad
                    // credentials for the username, not as a transport failure.
                    throw new InvalidAuthenticationCredentialException(mClientRequestInfo.getUsername());

                }
            }

            // Reached when ok is not true and no exception was sent.
            throw new FailedRemoteAuthenticationException(mClientRequestInfo.getUsername(), remoteServerAddress);

        } catch (ZxError ex) {
            // Link errors are logged at debug level and mapped to the same exception as a failed
            // reply that gives no reason.
            ZELog.mobile.debug("Failed remote authentication: " + Utils.exceptionToString(ex));
            throw new FailedRemoteAuthenticationException(mClientRequestInfo.getUsername(), remoteServerAddress);
        }
    }

    private JSONObject sendRequest(String remoteServerAddress, String username, String password, String deviceId) throws ZxError {
        JSONObject request = new JSONObject();
        // action carries RemoteAuthenticationHelper.ACTION, the value that helper's match accepts.
        // The three credential keys below are the ones its exec reads.
        request.put("module", "ZxMobile");
        request.put("zxlink", true);
        request.put("action", RemoteAuthenticationHelper.ACTION);

        request.put("username", username);
        request.put("password", password);
        request.put("deviceId", deviceId);

        ZELinkStream stream = mClientHelper.sendRequestTo(request, remoteServerAddress);
        // getJSON is evaluated before the finally block runs, so the reply is parsed first and the
        // stream is still closed if parsing throws.
        try {
            return stream.getJSON();
        } finally {
            stream.close();
        }
    }

    @Override
    public void setFallback(AuthenticationMechanism fallbackAuthenticationMechanism) {
        mFallback = fallbackAuthenticationMechanism;
    }

    @Override
    public AuthenticationMechanism getFallback() {
        return mFallback;
    }
}
