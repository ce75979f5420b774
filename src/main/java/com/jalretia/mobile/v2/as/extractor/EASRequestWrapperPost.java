/*
 * Reads the fields of an EAS request straight from an HttpServletRequest and substitutes fixed
 * defaults when a header or parameter is absent. Headers supply the user agent, host, credentials,
 * policy key, protocol version and multipart flag, while request parameters supply the command,
 * device id and type, save-in-sent flag, attachment name and item id. Only the command and device
 * id are required and throw InvalidRequestException when missing. The proxy and original-IP
 * methods both consult the configured originating-IP header to tell a forwarding proxy from the
 * client.
 */
package com.jalretia.mobile.v2.as.extractor;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.ZEUtils;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.authentication.AuthorizationInfo;
import com.jalretia.mobile.v2.as.authentication.AuthorizationInfoParser;
import com.jalretia.mobile.v2.as.exceptions.InvalidRequestException;
import com.jalretia.mobile.v2.as.exceptions.authentication.AuthenticationParsingException;

import javax.servlet.http.HttpServletRequest;

/**
 * EASRequestWrapper for POST requests
 *
 */
public class EASRequestWrapperPost implements EASRequestWrapper {

    private static final String USER_AGENT_HEADER = "User-Agent";
    private static final String HOST_HEADER = "Host";
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String POLICYKEY_HEADER = "X-MS-PolicyKey";
    public static final String EAS_VERSION_HEADER = "MS-ASProtocolVersion";
    private static final String MULTIPART_HEADER = "MS-ASAcceptMultiPart";
    private static final String COMMAND_PARAMETER = "Cmd";
    private static final String DEVICEID_PARAMETER = "DeviceId";
    private static final String DEVICETYPE_PARAMETER = "DeviceType";
    private static final String SAVE_IN_SENT_PARAMETER = "SaveInSent";
    private static final String ATTACHMENT_NAME_PARAMETER = "AttachmentName";
    private static final String ITEMID_PARAMETER = "ItemId";

    private final HttpServletRequest mRequest;
    private final AuthorizationInfoParser mAuthorizationInfoParser;
    private final ConfigAccessor mConfigAccessor;

    public EASRequestWrapperPost(HttpServletRequest request,
                                 AuthorizationInfoParser authorizationInfoParser,
                                 ConfigAccessor configAccessor) {
        mRequest = request;
        mAuthorizationInfoParser = authorizationInfoParser;
        mConfigAccessor = configAccessor;
    }

    @Override
    public String getQueryString() {
        String query = mRequest.getQueryString();
        return (query == null ? "" : query);
    }

    @Override
    public String getUserAgent() {
        // A missing User-Agent header is reported as Unknown rather than null.
        String value = mRequest.getHeader(USER_AGENT_HEADER);
        if (value == null) {
            return "Unknown";
        } else {
            return value;
        }
    }

    @Override
    public String getProxyAddress() {
        // When the configured originating-IP header is non-blank, the direct peer is taken to be a
        // proxy and its address is returned; without that header there is no proxy and the result
        // is empty.
        String forwardedFor = mRequest.getHeader(mConfigAccessor.getHttpOriginatingIpHeader());
        if (!ZEUtils.isBlank(forwardedFor)) {
            return mRequest.getRemoteAddr();
        } else {
            return "";
        }
    }

    @Override
    public String getHost() {
        String value = mRequest.getHeader(HOST_HEADER);
        if (value == null) {
            return "Unknown";
        } else {
            return value;
        }
    }

    @Override
    public AuthorizationInfo getAuthorization() throws AuthenticationParsingException {
        String basicB64Auth = mRequest.getHeader(AUTHORIZATION_HEADER);
        if (basicB64Auth == null) {
            // A missing Authorization header becomes an empty string, so the parser, not this
            // wrapper, decides how to fail.
            basicB64Auth = "";
        }
        return mAuthorizationInfoParser.parse(basicB64Auth);
    }

    @Override
    public String getCommand() throws InvalidRequestException {
        String value = mRequest.getParameter(COMMAND_PARAMETER);
        if (value == null) { // Mandatory parameter
            throw new InvalidRequestException();
        } else {
            return value;
        }
    }

    @Override
    public String getDeviceId() throws InvalidRequestException {
        String value = mRequest.getParameter(DEVICEID_PARAMETER);
        if (value == null) { // Mandatory parameter
            throw new InvalidRequestException();
        } else {
            return value;
        }
    }

    @Override
    public String getDeviceType() {
        // Device type defaults to Unknown, while getPolicyKey, getAttachmentName and getItemId
        // default to an empty string.
        String value = mRequest.getParameter(DEVICETYPE_PARAMETER);
        if (value == null) {
            return "Unknown";
        } else {
            return value;
        }
    }

    @Override
    public String getPolicyKey() {
        String value = mRequest.getHeader(POLICYKEY_HEADER);
        if (value == null) {
            return "";
        } else {
            return value;
        }

    }

    @Override
    public EasVersion getEasVersion() throws InvalidRequestException {
        String value = mRequest.getHeader(EAS_VERSION_HEADER);
        if (value == null) {
            return EasVersion.EAS_25;  // Default version is 2.5
        } else {
            // Commas become dots, e.g. "14,1" is parsed as "14.1".
            return new EasVersion(value.replaceAll(",", "."));
        }
    }

    @Override
    public boolean isMultipart() {
        String value = mRequest.getHeader(MULTIPART_HEADER);
        if (value == null) {
            return false;
        } else {
            // Only T, in either case, turns multipart on; any other value, such as F or an empty
            // string, means off.
            return value.equalsIgnoreCase("T");
        }
    }

    @Override
    public boolean mustSaveInSent() {
        String value = mRequest.getParameter(SAVE_IN_SENT_PARAMETER);
        // Saving to sent items defaults to on when the parameter is absent; a present value other
        // than T or t turns it off.
        if (value == null) {
            return true;
        } else {
            return value.equalsIgnoreCase("T");
        }
    }

    @Override
    public String getAttachmentName() {
        String value = mRequest.getParameter(ATTACHMENT_NAME_PARAMETER);
        if (value == null) {
            return "";
        } else {
            return value;
        }
    }

    @Override
    public String getItemId() {
        String value = mRequest.getParameter(ITEMID_PARAMETER);
        if (value == null) {
            return "";
        } else {
            return value;
        }
    }

    @Override
    public String getOriginalIp() {
        // Prefers the client address from the configured originating-IP header and falls back to
        // the direct peer address when that header is missing or blank, so between this and
        // getProxyAddress the peer address appears in exactly one of the two results.
        String address = mRequest.getHeader(mConfigAccessor.getHttpOriginatingIpHeader());
        if (ZEUtils.isBlank(address)) {
            address = mRequest.getRemoteAddr();
        }
        return address;
    }
}
