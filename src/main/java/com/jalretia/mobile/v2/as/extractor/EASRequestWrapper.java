package com.jalretia.mobile.v2.as.extractor;

import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.authentication.AuthorizationInfo;
import com.jalretia.mobile.v2.as.exceptions.InvalidRequestException;
import com.jalretia.mobile.v2.as.exceptions.authentication.AuthenticationParsingException;

/**
 * This interface defines a common way to access features of an EAS request, with no dependencies
 * from the real request fetching, like HTTP.
 *
 */
public interface EASRequestWrapper {

    /**
     * If Base64 encoded data are present return them.
     * If not, return HTTP query string if present. If not, return empty string.
     * @return The query string
     */
    String getQueryString();
    String getUserAgent();
    String getProxyAddress();
    String getHost();
    /**
     * The POST implementation passes "" to the parser when the Authorization header is absent.
     */
    AuthorizationInfo getAuthorization() throws AuthenticationParsingException;
    /**
     * Command and device id have no default in the POST implementation; it throws
     * InvalidRequestException when they are missing.
     */
    String getCommand() throws InvalidRequestException;
    String getDeviceId() throws InvalidRequestException;
    String getDeviceType();
    String getPolicyKey();
    /**
     * Each implementation supplies its own default when the client sends no version.
     */
    EasVersion getEasVersion() throws InvalidRequestException;
    boolean isMultipart();
    boolean mustSaveInSent();
    String getAttachmentName();
    String getItemId();

    /**
     * The client address, taken from the originating IP header when present, as opposed to
     * getProxyAddress.
     */
    String getOriginalIp();

}
