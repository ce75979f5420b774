/*
 * Serves the autodiscover endpoint that mobile sync clients use to find their service URL. A GET
 * request is answered with a redirect to the Autodiscover.xml URL of a domain. That domain is
 * taken from the authenticated account when credentials arrive over a secure connection, otherwise
 * from the requested host name, otherwise from the default domain. A POST request must
 * authenticate and is answered with an XML document naming the user and the sync URL on the
 * account's own server. The private authenticate helper sends the 401 itself and returns null, so
 * callers only need to stop.
 */
package com.jalretia.backport;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.core.ReportManager;
import com.jalretia.core.properties.CoreProperties;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.properties.MobileProperties;
import com.jalretia.mobile.v2.as.authentication.AuthenticatorFactory;
import com.jalretia.mobile.v2.as.authentication.AuthorizationInfoParser;
import com.jalretia.mobile.v2.as.exceptions.InvalidRequestException;
import com.jalretia.mobile.v2.as.exceptions.RequestParsingException;
import com.jalretia.mobile.v2.as.exceptions.authentication.AuthenticationParsingException;
import com.jalretia.mobile.v2.as.exceptions.authentication.InvalidAuthenticationException;
import com.jalretia.mobile.v2.as.extractor.ClientRequestInfoExtractor;
import com.jalretia.mobile.v2.as.extractor.EASRequestWrapperOptions;
import com.jalretia.mobile.v2.as.requests.ClientRequestInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.http.HttpHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@Singleton
public class AutodiscoverExtension implements HttpHandler {
  /**
   * The presence of this header decides whether a GET request tries to authenticate at all.
   */
  private static final String BASIC_AUTH_HEADER = "Authorization";
  private static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";
  /**
   * Added to every 401 reply so the client asks the user for basic credentials.
   */
  private static final String WWW_AUTHENTICATE_VALUE = "BASIC realm=\"JalreTia Mobile\"";
  private static final String MS_ACTIVESYNC_PATH = "/Microsoft-Server-ActiveSync";
  private static final String MS_AUTODISCOVER_XML = "/Autodiscover/Autodiscover.xml";
  /**
   * Declared as the default namespace of the Response element, while NS is declared on the root
   * Autodiscover element.
   */
  private static final String NS_MOBILE = "http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006";
  private static final String NS = "http://schemas.microsoft.com/exchange/autodiscover/responseschema/2006";

  private final Provisioning              mProvisioning;
  private final CoreProperties            mCoreProperties;
  private final ReportManager             mReportManager;
  private final MobileProperties          mMobileProperties;
  private final AuthenticatorFactory      mAuthenticatorFactory;
  private final ClientRequestInfoExtractor mClientRequestInfoExtractor;
  private final AuthorizationInfoParser   mAuthorizationInfoParser;
  private final ConfigAccessor            mConfigAccessor;

  @Inject
  public AutodiscoverExtension(
      Provisioning provisioning,
      CoreProperties coreProperties,
      ReportManager reportManager,
      MobileProperties mobileProperties,
      AuthenticatorFactory authenticatorFactory,
      ClientRequestInfoExtractor clientRequestInfoExtractor,
      AuthorizationInfoParser authorizationInfoParser,
      ConfigAccessor configAccessor) {

    mProvisioning = provisioning;
    mCoreProperties = coreProperties;
    mReportManager = reportManager;
    mMobileProperties = mobileProperties;
    mAuthenticatorFactory = authenticatorFactory;
    mClientRequestInfoExtractor = clientRequestInfoExtractor;
    mAuthorizationInfoParser = authorizationInfoParser;
    mConfigAccessor = configAccessor;
  }

  @Override
  public String getPath() {
    return "/autodiscover";
  }

  /**
   * Uses the account's own server and domain rather than the local server, so the returned URL
   * points clients to the host that owns the mailbox.
   */
  public String getServiceUrl(Account acct) throws ZimbraException {
    Server server = mProvisioning.getServer(acct);
    Domain domain = mProvisioning.getDomain(acct);
    return Utils.getPublicURLForDomain(server, domain, MS_ACTIVESYNC_PATH);
  }

  /**
   * Lowercases the host, drops a leading "autodiscover." and returns the first domain whose public
   * hostname or name matches, or null. For example "Autodiscover.Example.com" becomes
   * "example.com" and then matches a domain named "example.com".
   */
  @Nullable
  private Domain findDomainMatch(String refer) {
    refer = refer.toLowerCase();

    if (refer.startsWith("autodiscover.")) {
      refer = refer.substring("autodiscover.".length());
    }

    for (Domain domain : mProvisioning.getAllDomains()) {
      String hostname = domain.getPublicHostname();
      String name = domain.getName();

      // The name comparison can be exact because refer was already lowercased, while the hostname
      // is compared ignoring case.
      if (refer.equalsIgnoreCase(hostname) || refer.equals(name)) {
        return domain;
      }
    }
    return null;
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // Only used in the log line; the redirect does not depend on it.
    String username = "anonymous user";
    Domain domain = null;

    // Credentials are checked only on a secure connection that carries a non-empty Authorization
    // header, so other GET requests are handled as anonymous.
    if (req.isSecure()) {
      String auth = req.getHeader(BASIC_AUTH_HEADER);

      if ((auth != null) && (!auth.isEmpty())) {
        Account account = authenticate(req, resp);
        // A null account means authenticate has already sent the 401, so nothing more may be
        // written.
        if (account == null) {
          return;
        }
        username = account.getName();
        domain = mProvisioning.getDomainById(account.getDomainId());
      }
    }

    if (domain == null) {
      String refer = req.getServerName();
      if ((refer != null) && (!refer.isEmpty()))
        domain = findDomainMatch(refer);
    }

    if (domain == null) {
      domain = mProvisioning.getConfig().getDefaultDomain();
    }

    try {
      // Unlike the POST reply, the redirect is built from the local server and the chosen domain.
      String autodiscoverUrl = Utils.getPublicURLForDomain(mProvisioning.getLocalServer(), domain, MS_AUTODISCOVER_XML);
      ZELog.mobile.info("[" + username + "] redirecting autodiscover to: " + autodiscoverUrl);
      resp.sendRedirect(autodiscoverUrl);
    } catch (Exception e) {
      ZELog.mobile.warn("Unable to create autodiscover url: " + Utils.exceptionToString(e));
      // Any failure to build the URL or send the redirect becomes a 500 with an empty reason.
      sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "");
    }
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    String userAgent = req.getHeader("user-agent");

    // An empty user agent is used in place of a missing one because it goes into the log context
    // and into encodeResponse, which declares it not null.
    if (userAgent == null) {
      userAgent = "";
    }

    // Each begin here is matched by an end in a finally block; the account context started after
    // authentication gets its own inner end, so both are closed on every exit path.
    CurrentLogContext.begin()
        .setDeviceModel(userAgent)
        .setDeviceId(req.getRemoteAddr())
        .setLoggerName("Autodiscover").freeze();
    try {
      ZELog.mobile.info("received POST request");
      Account account = authenticate(req, resp);

      if (account == null) {
        return;
      }

      CurrentLogContext.begin().setAccount(account).freeze();
      try {
        ZELog.mobile.info("authentication successful");
        String respDoc;
        try {
          String serviceUrl = getServiceUrl(account);

          String displayName = account.getDisplayName() == null ? account.getName() : account.getDisplayName();

          if (displayName.contains("@")) {
            displayName = displayName.substring(0, displayName.indexOf("@"));
          }

          respDoc = encodeResponse(displayName, account.getName(), serviceUrl, userAgent);
        } catch (Exception e) {
          ZELog.mobile.warn(Utils.exceptionToString(e));
          // Errors while building the document return a 500 carrying the exception message before
          // any body has been written.
          sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
          return;
        }
        ZELog.mobile.info("Sending reply: " + respDoc);
        try {
          resp.setContentType("text/xml");
          // The document is encoded as UTF-8 and copied into the response body after the content
          // type is set.
          Utils.copy(new ByteArrayInputStream(respDoc.getBytes("UTF-8")), true, resp.getOutputStream(), true);
        } catch (IOException e) {
          // A write failure is logged and a 500 is attempted on the same response.
          ZELog.mobile.warn("unable to send reply to the client: " + e.getMessage());
          sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
      } finally {
        CurrentLogContext.end();
      }
    } finally {
      CurrentLogContext.end();
    }
  }

  @Override
  public void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

  }

  /**
   * Extracts the client request info from the request, then asks the factory for an authenticator
   * and returns the account it yields. Each of the four parsing or credential failures is logged,
   * answered with a 401 plus the WWW-Authenticate challenge, and turned into a null return. Other
   * exceptions reach the caller.
   */
  private Account authenticate(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    try {
      ClientRequestInfo clientRequestInfo = mClientRequestInfoExtractor
          .extract(new EASRequestWrapperOptions(req, mAuthorizationInfoParser, mConfigAccessor));
      return mAuthenticatorFactory.getAuthenticator(clientRequestInfo, true).authenticate().getAccount();
    } catch (RequestParsingException ex) {
      ZELog.mobile.warn("Authentication failed: " + ex.toString());
      resp.addHeader(WWW_AUTHENTICATE_HEADER, WWW_AUTHENTICATE_VALUE);
      sendError(resp, HttpServletResponse.SC_UNAUTHORIZED, "Invalid credentials");
    } catch (InvalidRequestException ex) {
      ZELog.mobile.warn("Authentication failed: " + ex.toString());
      resp.addHeader(WWW_AUTHENTICATE_HEADER, WWW_AUTHENTICATE_VALUE);
      sendError(resp, HttpServletResponse.SC_UNAUTHORIZED, "Invalid credentials");
    } catch (AuthenticationParsingException ex) {
      ZELog.mobile.warn("Authentication failed: " + ex.toString());
      resp.addHeader(WWW_AUTHENTICATE_HEADER, WWW_AUTHENTICATE_VALUE);
      sendError(resp, HttpServletResponse.SC_UNAUTHORIZED, "Invalid credentials");
    } catch (InvalidAuthenticationException ex) {
      ZELog.mobile.warn("Authentication failed: " + ex.getMessage());
      // Only this credential failure logs the full stack trace, and only at debug level.
      ZELog.mobile.debug("exception: " + Utils.exceptionToString(ex));
      resp.addHeader(WWW_AUTHENTICATE_HEADER, WWW_AUTHENTICATE_VALUE);
      sendError(resp, HttpServletResponse.SC_UNAUTHORIZED, "Invalid credentials");
    }
    return null;
  }

  @VisibleForTesting
  public static String getUserFromXml(InputStream inputStream) throws IOException {
    try {
      KXmlParser parser = new KXmlParser();
      parser.setInput(inputStream, "UTF-8");
      boolean userEmail = false;
      int event;

      while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
        String name;
        switch (event) {
          case XmlPullParser.START_TAG:
            name = parser.getName();
            if ("EMailAddress".equalsIgnoreCase(name)) {
              userEmail = true;
            }
            break;
          case XmlPullParser.END_TAG:
            userEmail = false;
            break;
          case XmlPullParser.TEXT:
            if (userEmail) {
              return parser.getText();
            }
        }
      }
    } catch (XmlPullParserException e) {
      return "";
    }
    return "";
  }

  /**
   * Logs a status line of the form "HTTP/1.1 401 Invalid credentials" before handing the code and
   * reason to the container.
   */
  private static void sendError(HttpServletResponse resp, int errCode, String reason) throws IOException {
    ZELog.mobile.warn("HTTP/1.1 " + errCode + " " + reason);
    resp.sendError(errCode, reason);
  }

  /**
   * The root and the Response element set their namespaces through plain xmlns attributes while
   * all tags use the empty namespace. Children of Response therefore inherit the mobile schema
   * namespace. The single Server entry has type MobileSync and gives the service URL as both Url
   * and Name.
   */
  public static String encodeResponse(String displayName, String email, String serviceUrl, @NotNull String userAgent)
      throws Exception {
    XmlSerializer serializer = new KXmlSerializer();

    // Turns on indented output so the reply is pretty-printed.
    serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

    // The buffer grows past its initial 4096 bytes as needed.
    ByteArrayOutputStream outStream = new ByteArrayOutputStream(4096);
    serializer.setOutput(outStream, "UTF-8");
    serializer.startDocument(null, false);

    serializer.startTag("", "Autodiscover");
    serializer.attribute("", "xmlns", NS);
    String namespace = "";

    serializer.startTag(namespace, "Response");
    serializer.attribute("", "xmlns", NS_MOBILE);


    serializer.startTag(namespace, "User");

    serializer.startTag(namespace, "DisplayName");
    serializer.text(displayName);
    serializer.endTag(namespace, "DisplayName");

    serializer.startTag(namespace, "EMailAddress");
    serializer.text(email);
    serializer.endTag(namespace, "EMailAddress");

    serializer.endTag(namespace, "User");

    serializer.startTag(namespace, "Action");
    serializer.startTag(namespace, "Settings");
    serializer.startTag(namespace, "Server");

    serializer.startTag(namespace, "Type");
    serializer.text("MobileSync");
    serializer.endTag(namespace, "Type");

    serializer.startTag(namespace, "Url");
    serializer.text(serviceUrl);
    serializer.endTag(namespace, "Url");

    serializer.startTag(namespace, "Name");
    serializer.text(serviceUrl);
    serializer.endTag(namespace, "Name");

    serializer.endTag(namespace, "Server");
    serializer.endTag(namespace, "Settings");
    serializer.endTag(namespace, "Action");

    serializer.endTag(namespace, "Response");

    serializer.endTag("", "Autodiscover");
    serializer.endDocument();
    // Flushing is required before reading the buffer; without it, content still held by the
    // serializer would be missing from the returned string.
    serializer.flush();

    return new String(outStream.toByteArray(), "UTF-8");
  }
}
