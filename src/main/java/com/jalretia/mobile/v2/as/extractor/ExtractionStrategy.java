/*
 * Declares the one operation request decoders implement: turning a wrapped EAS request into a
 * ClientRequestInfo, with parsing, validation and authentication failures passed to the caller.
 */
package com.jalretia.mobile.v2.as.extractor;

import com.jalretia.mobile.v2.as.exceptions.InvalidRequestException;
import com.jalretia.mobile.v2.as.exceptions.RequestParsingException;
import com.jalretia.mobile.v2.as.exceptions.authentication.AuthenticationParsingException;
import com.jalretia.mobile.v2.as.requests.ClientRequestInfo;

public interface ExtractionStrategy {
    ClientRequestInfo extract()
            throws RequestParsingException, InvalidRequestException, AuthenticationParsingException;
}
