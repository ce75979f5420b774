/*
 * Handles a new mobile POST from start to finish. The request is turned into client info,
 * authenticated into a Context, and given its continuation, and a log context is opened for the
 * whole run. The body is read into memory, the device is recorded, and the command is parsed,
 * completed and stored through the command cache, then assembled into an Action with an Encoder.
 * The action either streams straight to the response or, with debug logging on, is buffered,
 * logged, validated and then sent. Authentication errors escape to the caller. Inside the main
 * try, a continuation throwable propagates, IOException counts as a broken connection, and other
 * failures are logged and reported.
 */
package com.jalretia.mobile.v2.engine.executors;

import org.apache.commons.io.IOUtils;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.core.ReportManager;
import com.jalretia.core.properties.CoreProperties;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.report.Report;
import com.jalretia.mobile.EASProtocolInfo;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.utils.MobileReportBuilder;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.EncoderFactory;
import com.jalretia.mobile.v2.as.HttpHeadersWriter;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.assembler.AssemblerFactory;
import com.jalretia.mobile.v2.as.authentication.AuthenticationMechanism;
import com.jalretia.mobile.v2.as.authentication.AuthenticatorFactory;
import com.jalretia.mobile.v2.as.authentication.AuthorizationInfoParser;
import com.jalretia.mobile.v2.as.commands.Command;
import com.jalretia.mobile.v2.as.commands.cache.CommandCache;
import com.jalretia.mobile.v2.as.commands.cache.CommandCacheFactory;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.AsWriterFactory;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.encoders.MultipartAsWriter;
import com.jalretia.mobile.v2.as.encoders.WbXmlStreamWriter;
import com.jalretia.mobile.v2.as.encoders.validator.EasTagVersionValidator;
import com.jalretia.mobile.v2.as.exceptions.InvalidRequestException;
import com.jalretia.mobile.v2.as.exceptions.RequestParsingException;
import com.jalretia.mobile.v2.as.exceptions.authentication.AuthenticationParsingException;
import com.jalretia.mobile.v2.as.exceptions.authentication.InvalidAuthenticationException;
import com.jalretia.mobile.v2.as.exceptions.authentication.MobileAuthenticationException;
import com.jalretia.mobile.v2.as.extractor.ClientRequestInfoExtractor;
import com.jalretia.mobile.v2.as.extractor.EASRequestWrapperPost;
import com.jalretia.mobile.v2.as.parsers.Parser;
import com.jalretia.mobile.v2.as.parsers.ParserFactory;
import com.jalretia.mobile.v2.as.requests.ClientRequestInfo;
import com.jalretia.mobile.v2.as.xml.Wbxml2Xml;
import com.jalretia.mobile.v2.engine.EASProtocolInfoFactory;
import com.jalretia.mobile.v2.engine.devices.DeviceTracker;
import com.jalretia.mobile.v2.engine.utils.RequestIdGenerator;
import com.jalretia.op.ModuleName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.jetbrains.annotations.NotNull;
import org.openzal.zal.ContinuationThrowable;
import org.openzal.zal.Jetty;
import org.openzal.zal.Utils;

public class InitialExecutor implements RequestExecutor {

  /**
   * Responses above 4 MiB (4,194,304 bytes) skip logging and validation but are still sent.
   */
  private final static int LOG_MAX_RESPONSE_SIZE = 4*1024*1024;
  /**
   * Requests above the same 4 MiB limit skip raw and XML logging.
   */
  private final static int LOG_MAX_REQUEST_SIZE = 4*1024*1024;
  private final EasTagVersionValidator     mEasTagVersionValidator;
  private final ClientRequestInfoExtractor mClientRequestInfoExtractor;
  private final HttpServletRequest         mRequest;
  private final AuthorizationInfoParser    mAuthorizationInfoParser;
  private final AuthenticatorFactory       mAuthenticatorFactory;
  private final HttpHeadersWriter          mHttpHeadersWriter;
  private final EASProtocolInfoFactory     mEasProtocolInfoFactory;
  private final ParserFactory              mParserFactory;
  private final AssemblerFactory           mAssemblerFactory;
  private final EncoderFactory             mEncoderFactory;
  private final Wbxml2Xml                  mWbxml2Xml;
  private final MobileXmlValidator         mMobileXmlValidator;
  private final CommandCacheFactory        mCommandCacheFactory;
  private final CoreProperties             mCoreProperties;
  private final ReportManager              mReportManager;
  private final DeviceTracker              mDeviceTracker;
  private final AsWriterFactory            mAsWriterFactory;
  private final RequestIdGenerator         mRequestIdGenerator;
  private final ConfigAccessor             mConfigAccessor;

  /**
   * Guice assisted injection: only the HttpServletRequest is supplied per call, through
   * InitialExecutorFactory.
   */
  @Inject
  public InitialExecutor(
      @Assisted HttpServletRequest request,
      EasTagVersionValidator easTagVersionValidator,
      ClientRequestInfoExtractor clientRequestInfoExtractor,
      AuthorizationInfoParser authorizationInfoParser,
      AuthenticatorFactory authenticatorFactory,
      HttpHeadersWriter httpHeadersWriter,
      EASProtocolInfoFactory easProtocolInfoFactory,
      ParserFactory parserFactory,
      AssemblerFactory assemblerFactory,
      EncoderFactory encoderFactory,
      DeviceTracker deviceTracker,
      Wbxml2Xml wbxml2Xml,
      MobileXmlValidator mobileXmlValidator,
      CommandCacheFactory commandCacheFactory,
      CoreProperties coreProperties,
      ReportManager reportManager,
      AsWriterFactory asWriterFactory,
      RequestIdGenerator requestIdGenerator,
      ConfigAccessor configAccessor
  ){
    this.mEasTagVersionValidator = easTagVersionValidator;
    this.mClientRequestInfoExtractor = clientRequestInfoExtractor;
    this.mRequest = request;
    this.mAuthorizationInfoParser = authorizationInfoParser;
    this.mAuthenticatorFactory = authenticatorFactory;
    this.mHttpHeadersWriter = httpHeadersWriter;
    this.mEasProtocolInfoFactory = easProtocolInfoFactory;
    this.mParserFactory = parserFactory;
    this.mAssemblerFactory = assemblerFactory;
    this.mEncoderFactory = encoderFactory;
    this.mDeviceTracker = deviceTracker;
    this.mWbxml2Xml = wbxml2Xml;
    this.mMobileXmlValidator = mobileXmlValidator;
    this.mCommandCacheFactory = commandCacheFactory;
    this.mCoreProperties = coreProperties;
    this.mReportManager = reportManager;
    this.mAsWriterFactory = asWriterFactory;
    this.mRequestIdGenerator = requestIdGenerator;
    mConfigAccessor = configAccessor;
  }

  private boolean isDebugModeEnabled() {
    // Checked afresh at each use, and it selects both request logging and the buffered response
    // path.
    return ZELog.mobile.isLogged(SeverityLevel.DEBUG);
  }

  @Override
  public void execute(HttpServletResponse response)
      throws IOException,
      RequestParsingException,
      InvalidRequestException,
      AuthenticationParsingException,
      MobileAuthenticationException,
      InvalidAuthenticationException,
      ZxError {
    // Extraction and authentication run before any try, so their exceptions leave execute
    // unreported and without a log context.
    ClientRequestInfo clientRequestInfo = mClientRequestInfoExtractor.extract(new EASRequestWrapperPost(mRequest, mAuthorizationInfoParser, mConfigAccessor));
    AuthenticationMechanism authenticationMechanism = mAuthenticatorFactory.getAuthenticator(clientRequestInfo, false);
    Context context = authenticationMechanism.authenticate();

    // Attaching the continuation to the context lets later steps that receive only the context
    // reach this request's continuation.
    context.setContinuation(Jetty.getContinuation(mRequest));

    CurrentLogContext.begin()
      .setDeviceId(context.getDeviceId())
      .setDeviceModel(context.getDeviceType())
      .setAccount(context.getAccount())
      .setOriginalIp(context.getOriginalIpAddress())
      .setProxyIp(context.getProxyIpAddress())
      .setEASVersion(context.getEasVersion().toString())
      .setRequestId(mRequestIdGenerator.nextId())
      .freeze();

    // Outer try exists only so the log context begun above is always ended.
    try {

    configureThreadName();

    // Declared outside the inner try so the error report can include whichever of these were built
    // before the failure; null means that step was not reached.
    Action action = null;
    Encoder encoder = null;
    Parser parser = null;
    byte[] request = null;

    try {
      // Entire body is read once into memory because it is both logged and parsed, from a
      // ByteArrayInputStream.
      request = IOUtils.toByteArray(mRequest.getInputStream());
      if(isDebugModeEnabled()){
        logDebugInfo(request, context);
      }

      // Device info is recorded before parsing, so the device is tracked even when its command
      // later fails to parse.
      mDeviceTracker.upsert(context.createDeviceInfo());

      parser = mParserFactory.create(context);

      Command command = parser.parse(context, new ByteArrayInputStream(request));

      CommandCache cache = mCommandCacheFactory.create(context);

      // The completed command, not the parsed one, is what gets stored and turned into an action.
      command = cache.completeCommand(command);
      cache.storeCommand(command);

      action = mAssemblerFactory.create(context).createAction(command);

      encoder = mEncoderFactory.create(context);

      // The debug path buffers the whole response, while the normal path writes to the client as
      // the action runs.
      if(isDebugModeEnabled()) {
        execActionInDebugMode(response, context, command, action, encoder);
      } else {
        execAction(response, context, action, encoder);
      }
    } catch (ContinuationThrowable ce) {
      throw ce;
    } catch (IOException e) {
      ZELog.mobile.info("Connection broken.");
      ZELog.mobile.debug("IOException: " + Utils.exceptionToString(e));
    } catch(Exception e){
      ZELog.mobile.err("Exception: " + Utils.exceptionToString(e));
      // The report gets the raw request bytes, the canSendSensitiveData setting and the partial
      // action, encoder and parser.
      Report report = new MobileReportBuilder(context, e, false)
          .build(request, mCoreProperties.canSendSensitiveData(), action, encoder, parser);

      mReportManager.doReport(report);
    }
    } finally {
      CurrentLogContext.end();
    }
  }

  /**
   * Sets the current thread's name to the module's commercial name, and nothing in this class
   * resets it.
   */
  private void configureThreadName() {
    Thread.currentThread().setName(ModuleName.MOBILE.getCommercialName());
  }

  private void execAction(HttpServletResponse response,
                          Context context,
                          Action action,
                          Encoder encoder)
      throws Exception {
    AsWriter writer;
    try {
      // Headers go first because the writer below streams the body directly to the response as the
      // action produces it.
      writeHeaders(response, context);
      writer = createWbXmlStreamWriter(context, response, response.getOutputStream());
      action.execute(writer, encoder);
      // Flushes only while the response is uncommitted, so an already committed response is left
      // alone here.
      if (!response.isCommitted()) {
        response.getOutputStream().flush();
      }
    }catch (ContinuationThrowable ce) {
      throw ce;
    }
  }

  /**
   * Same execution as execAction, but buffered so the response can be logged and checked before
   * sending. An IOException is passed up unchanged, and other exceptions are wrapped in
   * RuntimeException, which execute then logs and reports.
   */
  private void execActionInDebugMode(
      HttpServletResponse response,
      Context context,
      Command command,
      Action action,
      Encoder encoder
  ) throws IOException{
    try {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(32 * 1024);

      AsWriter writer = createWbXmlStreamWriter(context, response, byteArrayOutputStream);

      ZELog.mobile.debug("Encoder: " + encoder.toString());
      ZELog.mobile.debug("Actions:\n" + action.toString());

      action.execute(writer, encoder);

      if (byteArrayOutputStream.size() <= LOG_MAX_RESPONSE_SIZE) {
        // Base64 with 80-character lines keeps binary WBXML readable in the log.
        ZELog.mobile.debug("Raw mobile response:\n" + new Base64(80)
            .encodeToString(byteArrayOutputStream.toByteArray()));

        // Non-WBXML responses get only the raw Base64 dump, with no tag or schema validation.
        if(isResponseWbXml(context)){
          final byte[] wbxml = extractWbxml(context, byteArrayOutputStream);
          // Tag-version problems are logged as warnings only and never stop the response.
          validateTagVersion(context, wbxml);

          try {
            final String xmlResponse = mWbxml2Xml.toXml(wbxml);
            ZELog.mobile.debug("Mobile response:\n" + xmlResponse);

            // Schema validation is skipped for an empty WBXML body, though its XML form is still
            // logged.
            if (wbxml.length > 0) {
              mMobileXmlValidator.validateResponseXmlSchema(xmlResponse, command);
            }
          } catch (IOException ex) {
            ZELog.mobile.err("Unable to validate wbxml: " + Utils.exceptionToString(ex));
          }
        }
      }
      else {
        ZELog.mobile.debug("Response too big to be logged (" + byteArrayOutputStream.size() + ")");
      }

      // Headers and an exact Content-Length are written only here, after the size is known, and
      // skipped if the response is already committed.
      if(!response.isCommitted()) {
        writeHeaders(response, context);
        response.setContentLength(byteArrayOutputStream.size());
        response.getOutputStream().write(byteArrayOutputStream.toByteArray());
      }

      // Flushed in both cases, so it also runs when the action committed the response itself.
      response.getOutputStream().flush();
    } catch (ContinuationThrowable ce){
      throw ce;
    } catch (IOException ex){
      throw ex;
    } catch (Exception e){
      throw new RuntimeException(e);
    }
  }

  @NotNull
  private AsWriter createWbXmlStreamWriter(
      Context context,
      HttpServletResponse response,
      OutputStream responseWriter) {
    // Multipart output needs both the multipart flag and an ItemOperations command
    // (case-insensitive); extractWbxml tests the same condition and must stay in step.
    if (context.getExtraInfo().isMultipart() && "ItemOperations".equalsIgnoreCase(
        context.getCommandType())) {
      return new MultipartAsWriter(response, responseWriter, mAsWriterFactory);
    } else {
      return new WbXmlStreamWriter(response, responseWriter);
    }
  }

  /**
   * Returns the WbXML part of the response. A multipart ItemOperations response carries more than
   * the WbXML, so only the first part is extracted.
   */
  private byte[] extractWbxml(Context context, ByteArrayOutputStream byteArrayOutputStream) {
    // Same multipart test as createWbXmlStreamWriter, so the buffer layout matches what that
    // writer produced.
    if (context.getExtraInfo().isMultipart() && "ItemOperations".equalsIgnoreCase(
        context.getCommandType())) {
      // offset and length of the first part are little-endian ints at bytes 4..12
      final byte[] response = byteArrayOutputStream.toByteArray();

      // Bytes 4 to 11 are copied into an 8-byte little-endian buffer.
      final ByteBuffer byteBuffer = ByteBuffer.allocate(8)
          .order(ByteOrder.LITTLE_ENDIAN)
          .put(Arrays.copyOfRange(response, 4, 12));
      // flip moves the position back to 0 after the put, without which the getInt calls would read
      // past the written bytes.
      byteBuffer.flip();
      // Example: bytes 10 00 00 00 give offset 16, then 20 00 00 00 give length 32.
      final int responseOffset = byteBuffer.getInt();
      final int responseLength = byteBuffer.getInt();

      // End index is offset plus length, so the example returns bytes 16 through 47.
      return Arrays.copyOfRange(response, responseOffset, responseLength + responseOffset);
    } else {
      return byteArrayOutputStream.toByteArray();
    }
  }

  private void validateTagVersion(Context context, byte[] wbxml) throws IOException {
    try {
      // Empty WBXML is skipped, and any validator exception, checked or not, is caught and logged
      // as a warning.
      if (wbxml.length > 0) {
        mEasTagVersionValidator.validate(
            new ByteArrayInputStream(wbxml),
            context.getEasVersion()
        );
      }
    } catch (Exception ex) {
      ZELog.mobile.warn("Invalid tag: " + Utils.exceptionToString(ex));
    }
  }

  private boolean isResponseWbXml(Context context) {
    // GetAttachment responses are never treated as WBXML, whatever the protocol version.
    if (context.getCommandType().equals("GetAttachment")) {
      return false;
    }
    // Below 14.0, SendMail, SmartForward and SmartReply are not WBXML: for example SendMail at
    // 12.1 gives false and at 14.0 gives true. Names are matched exactly and case-sensitively.
    if (context.getEasVersion().lessThan(EasVersion.EAS_140)) {
      if (context.getCommandType().equals("SendMail")) {
        return false;
      }
      if (context.getCommandType().equals("SmartForward")) {
        return false;
      }
      if (context.getCommandType().equals("SmartReply")) {
        return false;
      }
    }
    return true;
  }

  /**
   * Same rules as isResponseWbXml except that a GetAttachment request counts as WBXML.
   */
  private boolean isRequestWbXml(Context context) {
    if (context.getEasVersion().lessThan(EasVersion.EAS_140)) {
      if (context.getCommandType().equals("SendMail")) {
        return false;
      }
      if (context.getCommandType().equals("SmartForward")) {
        return false;
      }
      if (context.getCommandType().equals("SmartReply")) {
        return false;
      }
    }
    return true;
  }

  /**
   * Same header logic as ContinuationExecutor's: versions from account and user agent, plus the
   * command type and a fixed server name.
   */
  private void writeHeaders(HttpServletResponse response, Context context) {
    EASProtocolInfo easProtocolInfo = mEasProtocolInfoFactory.create(
        context.getAccount(),
        context.getUserAgent()
    );
    mHttpHeadersWriter.writePostHeaders(
        response,
        context.getCommandType(),
        easProtocolInfo.getAvailableVersions(),
        "JalreTia Mobile",
        false
    );
  }

  private void logDebugInfo(byte[] request, Context context)
      throws IOException {
    // Example: a 5 MiB request logs only its size, while a 1 KiB one logs Base64 and, if WBXML,
    // its XML form.
    if (request.length <= LOG_MAX_REQUEST_SIZE) {
      ZELog.mobile.debug("Raw mobile request:\n" + new Base64(80).encodeToString(request));

      if(isRequestWbXml(context)) {
        // An IOException from this conversion propagates into execute's IOException handler.
        ZELog.mobile.debug("Mobile request:\n" + mWbxml2Xml.toXml(request));
      }
    } else {
      ZELog.mobile.debug("Request too big to be logged (" + request.length + ")");
    }
  }
}
