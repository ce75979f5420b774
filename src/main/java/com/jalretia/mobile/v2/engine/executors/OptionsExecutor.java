/*
 * Handles an OPTIONS request from a mobile device by reporting which EAS protocol versions the
 * server offers. execute first extracts client details from the servlet request and authenticates
 * them into a Context. It then opens a frozen log context tagged with device, account, addresses,
 * EAS version and a new request id. Inside that context it asks the protocol-info factory for the
 * versions available to this account and user agent, and writes them as response headers. The
 * request is bound at construction through assisted injection, so each instance serves one
 * request.
 */
package com.jalretia.mobile.v2.engine.executors;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.EASProtocolInfo;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.HttpHeadersWriter;
import com.jalretia.mobile.v2.as.authentication.AuthenticationMechanism;
import com.jalretia.mobile.v2.as.authentication.AuthenticatorFactory;
import com.jalretia.mobile.v2.as.authentication.AuthorizationInfoParser;
import com.jalretia.mobile.v2.as.exceptions.InvalidRequestException;
import com.jalretia.mobile.v2.as.exceptions.RequestParsingException;
import com.jalretia.mobile.v2.as.exceptions.authentication.AuthenticationParsingException;
import com.jalretia.mobile.v2.as.exceptions.authentication.InvalidAuthenticationException;
import com.jalretia.mobile.v2.as.exceptions.authentication.MobileAuthenticationException;
import com.jalretia.mobile.v2.as.extractor.ClientRequestInfoExtractor;
import com.jalretia.mobile.v2.as.extractor.EASRequestWrapperOptions;
import com.jalretia.mobile.v2.as.requests.ClientRequestInfo;
import com.jalretia.mobile.v2.engine.EASProtocolInfoFactory;
import com.jalretia.mobile.v2.engine.utils.RequestIdGenerator;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OptionsExecutor implements RequestExecutor {
  /**
   * Supplied per instance by the assisted factory; every other field comes from the injector.
   */
  private final HttpServletRequest mRequest;
  private final ClientRequestInfoExtractor mClientRequestInfoExtractor;
  private final AuthorizationInfoParser mAuthorizationInfoParser;
  private final HttpHeadersWriter mHttpHeadersWriter;
  private final EASProtocolInfoFactory mEasProtocolInfoFactory;
  private final AuthenticatorFactory mAuthenticatorFactory;
  private final RequestIdGenerator mRequestIdGenerator;
  private final ConfigAccessor mConfigAccessor;

  @Inject
  public OptionsExecutor(
      @Assisted HttpServletRequest request,
      ClientRequestInfoExtractor clientRequestInfoExtractor,
      AuthorizationInfoParser authorizationInfoParser,
      HttpHeadersWriter httpHeadersWriter,
      EASProtocolInfoFactory easProtocolInfoFactory,
      AuthenticatorFactory authenticatorFactory,
      RequestIdGenerator requestIdGenerator,
      ConfigAccessor configAccessor
  ) {
    mRequest = request;
    mClientRequestInfoExtractor = clientRequestInfoExtractor;
    mAuthorizationInfoParser = authorizationInfoParser;
    mHttpHeadersWriter = httpHeadersWriter;
    mEasProtocolInfoFactory = easProtocolInfoFactory;
    mAuthenticatorFactory = authenticatorFactory;
    mRequestIdGenerator = requestIdGenerator;
    mConfigAccessor = configAccessor;
  }

  @Override
  public void execute(HttpServletResponse response) throws IOException,
                                                           RequestParsingException,
                                                           InvalidRequestException,
                                                           AuthenticationParsingException,
                                                           MobileAuthenticationException,
                                                           InvalidAuthenticationException {
    // The options-specific wrapper combines the raw request with the authorization parser and
    // configuration into the form the extractor reads.
    final ClientRequestInfo clientRequestInfo = mClientRequestInfoExtractor.extract(
        new EASRequestWrapperOptions(mRequest, mAuthorizationInfoParser, mConfigAccessor)
    );

    final AuthenticationMechanism authenticator = mAuthenticatorFactory.getAuthenticator(
        clientRequestInfo,
        false
    );

    // Authentication runs before the log context is opened, so a failure here propagates without
    // needing a matching CurrentLogContext.end.
    final Context context = authenticator.authenticate();

    // freeze is called only after every field is set. A new request id is drawn from the generator
    // on each execute call.
    CurrentLogContext
        .begin()
        .setDeviceId( context.getDeviceId() )
        .setDeviceModel( context.getDeviceType() )
        .setAccount( context.getAccount() )
        .setOriginalIp( context.getOriginalIpAddress() )
        .setProxyIp( context.getProxyIpAddress() )
        .setEASVersion( context.getEasVersion().toString() )
        .setRequestId( mRequestIdGenerator.nextId() )
        .freeze();

    // The finally block pairs end with the begin above, so the log context is closed even if
    // building protocol info or writing headers throws.
    try
    {
      final EASProtocolInfo easProtocolInfo = mEasProtocolInfoFactory.create(context.getAccount(), context.getUserAgent());
      ZELog.mobile.info("Device asked server configurations, available EAS versions: " + easProtocolInfo.getAvailableVersions());

      // Only headers are written here. The versions come from the same EASProtocolInfo that was
      // logged above, and they are sent together with a fixed server name.
      mHttpHeadersWriter.writeOptionsHeaders(
          response,
          easProtocolInfo.getAvailableVersions(),
          "JalreTia Mobile"
      );
    }
    finally
    {
      CurrentLogContext.end();
    }
  }
}
