package com.jalretia.mobile.v2.as.extractor;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.authentication.AuthorizationInfoParser;
import com.jalretia.mobile.v2.as.exceptions.InvalidRequestException;

import javax.servlet.http.HttpServletRequest;

/**
 * An EASRequestWrapper class dedicated to EAS OPTIONS HTTP request.
 *
 */
public class EASRequestWrapperOptions extends EASRequestWrapperPost {

    /**
     * Every EAS field is fixed here, while headers, authorization and addresses are still read by
     * the POST wrapper.
     */
    public EASRequestWrapperOptions(HttpServletRequest request,
                                    AuthorizationInfoParser authorizationInfoParser,
                                    ConfigAccessor configAccessor) {
        super(request, authorizationInfoParser, configAccessor);
    }

    /**
     * In OPTIONS HTTP request there's no query string. It's usual to send an empty one.
     * @return an empty string
     */
    @Override
    public String getQueryString() {
        // An empty query always routes the request to PlainTextExtractionStrategy.
        return "";
    }
    /**
     * An EAS OPTIONS HTTP request has no command parameter. Put an empty string.
     * @return an empty string
     */
    @Override
    public String getCommand() throws InvalidRequestException {
        // Overridden so that the POST wrapper's mandatory-parameter check does not throw for
        // OPTIONS.
        return "";
    }

    /**
     * In OPTIONS HTTP request there's no DeviceId parameter. Put an empty string.
     * @return an empty string
     */
    @Override
    public String getDeviceId() throws InvalidRequestException {
        // Same reason as getCommand: it avoids the mandatory DeviceId check.
        return "";
    }

    /**
     * An EAS OPTIONS HTTP request has no DeviceType parameter. Put an empty string.
     * @return an empty string.
     */
    @Override
    public String getDeviceType() {
        return "";
    }

    /**
     * An EAS OPTIONS HTTP request has no PolicyKey parameter. Put an empty string.
     * @return an empty string.
     */
    @Override
    public String getPolicyKey() {
        return "";
    }

    /**
     * An EAS OPTIONS request is always treated as EAS 14.1.
     * @return EAS 14.1
     */
    @Override
    public EasVersion getEasVersion() throws InvalidRequestException {
        return EasVersion.EAS_141;
    }
}
