/*
 * Common contract for objects that process one mobile request and write its servlet response.
 * RequestExecutorFactory hands out OPTIONS, first-dispatch POST and continued POST executors
 * through this type. An implementation may raise any of the parsing, request, authentication or
 * ZxError failures declared here.
 */
package com.jalretia.mobile.v2.engine.executors;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.mobile.v2.as.exceptions.InvalidRequestException;
import com.jalretia.mobile.v2.as.exceptions.RequestParsingException;
import com.jalretia.mobile.v2.as.exceptions.authentication.AuthenticationParsingException;
import com.jalretia.mobile.v2.as.exceptions.authentication.InvalidAuthenticationException;
import com.jalretia.mobile.v2.as.exceptions.authentication.MobileAuthenticationException;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public interface RequestExecutor {
    void execute(HttpServletResponse response) throws IOException, RequestParsingException, InvalidRequestException, AuthenticationParsingException, MobileAuthenticationException, InvalidAuthenticationException, ZxError;
}
