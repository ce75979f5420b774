/*
 * Builds a ClientRequestInfo for requests whose fields arrive as ordinary HTTP headers and
 * parameters. It reads each value through the EASRequestWrapper getters and packs the attachment
 * name, item id, save-in-sent and multipart flags into PlainTextClientRequestOperationParameters.
 */
package com.jalretia.mobile.v2.as.extractor;

import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.authentication.AuthorizationInfo;
import com.jalretia.mobile.v2.as.exceptions.InvalidRequestException;
import com.jalretia.mobile.v2.as.exceptions.RequestParsingException;
import com.jalretia.mobile.v2.as.exceptions.authentication.AuthenticationParsingException;
import com.jalretia.mobile.v2.as.requests.ClientRequestInfo;
import com.jalretia.mobile.v2.as.requests.PlainTextClientRequestOperationParameters;

class PlainTextExtractionStrategy implements ExtractionStrategy {
    private final EASRequestWrapper mRequest;

    public PlainTextExtractionStrategy(EASRequestWrapper request) {
        mRequest = request;
    }

    @Override
    public ClientRequestInfo extract() throws RequestParsingException, InvalidRequestException, AuthenticationParsingException {
        // Authorization is parsed first, so a credential failure surfaces as
        // AuthenticationParsingException before the command or device id are checked.
        AuthorizationInfo authorizationInfo = mRequest.getAuthorization();
        // getCommand and getDeviceId throw InvalidRequestException when their parameter is absent
        // in the POST wrapper; the OPTIONS wrapper returns empty strings instead.
        String command = mRequest.getCommand();
        String userAgent = mRequest.getUserAgent();
        String deviceId = mRequest.getDeviceId();
        String deviceType = mRequest.getDeviceType();
        // A missing version header yields EAS 2.5 for POST wrappers; OPTIONS wrappers always
        // report 14.1.
        EasVersion easVersion = mRequest.getEasVersion();
        String policyKey = mRequest.getPolicyKey();
        PlainTextClientRequestOperationParameters extraInfo = new PlainTextClientRequestOperationParameters(
                mRequest.getAttachmentName(),
                mRequest.getItemId(),
                mRequest.mustSaveInSent(),
                mRequest.isMultipart()
        );
        final String originalIp = mRequest.getOriginalIp();
        return new ClientRequestInfo(
                authorizationInfo.getUsername(),
                authorizationInfo.getPassword(),
                userAgent,
                command,
                deviceType,
                deviceId,
                easVersion,
                policyKey,
                mRequest.getProxyAddress(),
                originalIp,
                extraInfo
        );
    }
}
