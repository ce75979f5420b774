/*
 * Picks how to decode an incoming EAS request from its query string and returns that decoder's
 * result.
 */
package com.jalretia.mobile.v2.as.extractor;

import com.jalretia.mobile.v2.as.exceptions.InvalidRequestException;
import com.jalretia.mobile.v2.as.exceptions.RequestParsingException;
import com.jalretia.mobile.v2.as.exceptions.authentication.AuthenticationParsingException;
import com.jalretia.mobile.v2.as.requests.ClientRequestInfo;

import org.apache.commons.codec.binary.Base64;

public class ClientRequestInfoExtractor {

    public ClientRequestInfo extract (EASRequestWrapper request) throws RequestParsingException, InvalidRequestException, AuthenticationParsingException {
        String query = request.getQueryString();
        ExtractionStrategy extractionStrategy;
        // isBase64 accepts a string with no characters outside the alphabet, so the empty check
        // sends an empty query to plain text; a query like Cmd=Sync&DeviceId=x fails on '&' and
        // also goes plain text.
        if (!query.isEmpty() && Base64.isBase64(query)) {
            extractionStrategy = new Base64ExtractionStrategy(request);
        } else {
            extractionStrategy = new PlainTextExtractionStrategy(request);
        }

        return extractionStrategy.extract();
    }
}
