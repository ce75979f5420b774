/*
 * Resumes a previously suspended request: the continuation's payload is a ResumableAction carrying
 * the Action and the Context it was built with. The action is run into an in-memory WBXML buffer,
 * the result is converted to XML for the debug log, and only then are headers and body written to
 * the response. Log context is opened from the stored Context and closed in finally. A broken
 * connection (EOFException) is logged and swallowed, and any other failure is rethrown wrapped in
 * RuntimeException.
 */
package com.jalretia.mobile.v2.engine.executors;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.EASProtocolInfo;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.EncoderFactory;
import com.jalretia.mobile.v2.as.HttpHeadersWriter;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.encoders.WbXmlStreamWriter;
import com.jalretia.mobile.v2.as.exceptions.InvalidRequestException;
import com.jalretia.mobile.v2.as.exceptions.RequestParsingException;
import com.jalretia.mobile.v2.as.exceptions.authentication.AuthenticationParsingException;
import com.jalretia.mobile.v2.as.exceptions.authentication.InvalidAuthenticationException;
import com.jalretia.mobile.v2.as.exceptions.authentication.MobileAuthenticationException;
import com.jalretia.mobile.v2.as.xml.Wbxml2Xml;
import com.jalretia.mobile.v2.engine.EASProtocolInfoFactory;
import com.jalretia.mobile.v2.engine.utils.ResumableAction;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.openzal.zal.Continuation;

public class ContinuationExecutor implements RequestExecutor {

  private final EncoderFactory      mEncoderFactory;
  private final Wbxml2Xml           mWbxml2Xml;
  private final HttpHeadersWriter   mHttpHeadersWriter;
  private final Continuation  mContinuation;
  private final EASProtocolInfoFactory mEasProtocolInfoFactory;

  /**
   * Guice assisted injection: only the continuation is supplied per call, through
   * ContinuationExecutorFactory, and the rest are bound dependencies.
   */
  @Inject
  public ContinuationExecutor(
      EncoderFactory encoderFactory,
      Wbxml2Xml wbxml2Xml,
      HttpHeadersWriter httpHeadersWriter,
      EASProtocolInfoFactory easProtocolInfoFactory,
      @Assisted Continuation continuation
  ){
    mEncoderFactory = encoderFactory;
    mWbxml2Xml = wbxml2Xml;
    mHttpHeadersWriter = httpHeadersWriter;
    mEasProtocolInfoFactory = easProtocolInfoFactory;
    mContinuation = continuation;
  }

  @Override
  public void execute(HttpServletResponse response)
      throws IOException,
      RequestParsingException,
      InvalidRequestException,
      AuthenticationParsingException,
      MobileAuthenticationException,
      InvalidAuthenticationException {
    // Precondition: the continuation object must be a ResumableAction, or the cast throws
    // ClassCastException.
    ResumableAction resumableAction = (ResumableAction) mContinuation.getObject();


    Action action = resumableAction.getAction();
    Context context = resumableAction.getContext();

    // Begun before the try, so the finally block's end() pairs with it for every outcome of the
    // action.
    CurrentLogContext.begin()
                     .setDeviceId(context.getDeviceId())
                     .setDeviceModel(context.getDeviceType())
                     .setAccount(context.getAccount())
                     .setEASVersion(context.getEasVersion().toString())
                     .freeze();

    // Whole response is buffered, starting at 32 KiB and growing as needed, so nothing reaches the
    // client until the action has finished.
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(32 * 1024);

    AsWriter writer = new WbXmlStreamWriter(byteArrayOutputStream);
    Encoder encoder = mEncoderFactory.create(context);
    try {
      action.execute(writer, encoder);
      // The buffer is read twice, once for the XML log text and once for the bytes sent at the
      // next step.
      String xmlResponse = mWbxml2Xml.toXml(byteArrayOutputStream.toByteArray());
      ZELog.mobile.debug("Mobile response:\n" + xmlResponse);
      // Headers go out only after a successful execute, so a failing action leaves the response
      // unwritten by this method.
      writeHeaders(response, context);
      response.getOutputStream().write(byteArrayOutputStream.toByteArray());
      response.getOutputStream().flush();
    } catch (EOFException ex) {
      ZELog.mobile.info("Connection broken.");
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      CurrentLogContext.end();
    }
  }

  /**
   * Advertised versions come from the account and user agent, and the command type and a fixed
   * server name string are passed along with them.
   */
  private void writeHeaders(HttpServletResponse response, Context context) {
    EASProtocolInfo protocolInfo = mEasProtocolInfoFactory.create(
        context.getAccount(),
        context.getUserAgent()
    );
    mHttpHeadersWriter.writePostHeaders(
        response,
        context.getCommandType(),
        protocolInfo.getAvailableVersions(),
        "JalreTia Mobile",
        false
    );
  }
}
