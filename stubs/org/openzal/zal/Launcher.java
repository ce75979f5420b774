// Stand-in for the host mail server's API (org.openzal.zal): the launcher doing the host's part - host state, HTTP and SOAP
// on localhost, loading and starting the extension - and staying up until killed.
package org.openzal.zal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.exceptions.AuthTokenException;
import org.openzal.zal.exceptions.PermissionDeniedException;
import org.openzal.zal.extension.ZalExtension;
import org.openzal.zal.extension.ZalExtensionController;
import org.openzal.zal.http.HttpHandler;
import org.openzal.zal.http.HttpServiceManager;
import org.openzal.zal.soap.QName;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapJson;
import org.openzal.zal.soap.SoapNode;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.SoapServiceManager;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Ports (system properties): zal.http.port (7070: user SOAP at /service/soap, extension HTTP handlers at
 * /service/extension/&lt;path&gt;, the "/zimbrasync" handler also at /Microsoft-Server-ActiveSync) and
 * zal.admin.port (7071: admin SOAP at /service/admin/soap, extension HTTP handlers too), bound to zal.bind.host
 * (localhost). Entry class: zal.extension (com.jalretia.base.JalretiaExtension). zal.extension.control=true lets
 * the extension reload, restart and stop itself. zal.zimlets: zimlet zips (comma separated paths) deployed at start,
 * as a host's installer deploys them.
 * <p>
 * SOAP requests are JSON (see SoapJson), POSTed to the SOAP path; the auth token goes in
 * "Authorization: Bearer &lt;token&gt;" (or the ZM_AUTH_TOKEN / ZM_ADMIN_AUTH_TOKEN cookie, or a top-level
 * "authToken" member). For example:
 * <pre>
 * curl -s localhost:7071/service/admin/soap -d '{"AuthRequest":{"_jsns":"urn:zimbraAdmin","name":"admin@example.com","password":"password"}}'
 * curl -s localhost:7071/service/admin/soap -H "Authorization: Bearer $TOKEN" \
 *   -d '{"jalretia":{"_jsns":"urn:zimbraAdmin","module":"ZxCore","action":"getVersion"}}'
 * </pre>
 * The answer is {"&lt;Name&gt;Response": {...}}, an error {"Fault": {"code": ..., "reason": ...}} with HTTP 500
 * (401 / 403 for missing or insufficient authentication).
 */
public class Launcher implements ZalExtensionController.Host
{
  public static final String sDomain   = "example.com";
  public static final String sAdmin    = "admin@example.com";
  public static final String sUser     = "user@example.com";
  public static final String sPassword = "password";

  private final String                 mEntryClassName;
  private final ZalExtensionController mController;
  private       ClassLoader            mExtensionLoader;
  private       ZalExtension           mExtension;

  public Launcher(@NotNull String entryClassName, boolean canControl)
  {
    mEntryClassName = entryClassName;
    mController = new ZalExtensionController(this, canControl);
    mExtensionLoader = Launcher.class.getClassLoader();
    mExtension = null;
  }

  public static void main(String[] args) throws Exception
  {
    String bindHost = System.getProperty("zal.bind.host", "localhost");
    int httpPort = Integer.getInteger("zal.http.port", 7070);
    int adminPort = Integer.getInteger("zal.admin.port", 7071);

    createHostState();
    writeAttrsFile();
    HostSoapHandlers.install();
    SmtpListener.start();

    Server server = startJetty(bindHost, httpPort, adminPort);
    System.out.println("Stand-in host: user SOAP http://" + bindHost + ":" + httpPort + "/service/soap, "
      + "extension HTTP http://" + bindHost + ":" + httpPort + "/service/extension/<path>, "
      + "ActiveSync http://" + bindHost + ":" + httpPort + "/Microsoft-Server-ActiveSync, "
      + "admin SOAP http://" + bindHost + ":" + adminPort + "/service/admin/soap");

    final Launcher launcher = new Launcher(
      System.getProperty("zal.extension", "com.jalretia.base.JalretiaExtension"),
      Boolean.getBoolean("zal.extension.control")
    );
    // the extension stops before what it uses: its own stop shuts its Hazelcast down, not Hazelcast's shutdown hook
    System.setProperty("hazelcast.shutdownhook.enabled", "false");
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        launcher.shutdown();
      }
    }, "zal-shutdown"));
    launcher.start();
    loadMailboxes();
    System.out.println("Extension " + launcher.mEntryClassName + " started; accounts " + sAdmin + " and " + sUser
      + " (password \"" + sPassword + "\")");
    server.join();
  }

  /**
   * Domain, admin and user account (ids derived from the names, so they stay the same across runs), the zimlets
   * of zal.zimlets; the volume manager makes its default message and index volumes under /opt/zimbra.
   * The mailboxes are loaded after the extension started (loadMailboxes), as a host loads them on use.
   */
  static void createHostState()
  {
    ProvisioningImp provisioning = new ProvisioningImp();
    if (provisioning.getDomainByName(sDomain) == null) {
      provisioning.createDomain(sDomain, new HashMap<String, Object>());
    }
    for (String name : new String[]{sAdmin, sUser})
    {
      Account account = provisioning.getAccountByName(name);
      if (account == null)
      {
        Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(ProvisioningImp.A_zimbraId, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString());
        if (name.equals(sAdmin)) {
          attrs.put(ProvisioningImp.A_zimbraIsAdminAccount, "TRUE");
        }
        provisioning.createAccount(name, sPassword, attrs);
      }
    }

    // the extension's admin zimlet, installed on the host beside the extension
    provisioning.deployZimlet(new ZimletFile("com_jalretia_jalretia", "", "Admin zimlet"));
    for (String path : System.getProperty("zal.zimlets", "").split(","))
    {
      if (!path.trim().isEmpty())
      {
        ZimletFile zimlet = new ZimletFile(path.trim());
        provisioning.deployZimlet(zimlet);
        System.out.println("Zimlet " + zimlet.getZimletName() + " deployed from " + path.trim());
      }
    }

    StoreVolume messageVolume = new VolumeManager().getCurrentMessageVolume();
    System.out.println("Message volume " + messageVolume.getName() + " at " + messageVolume.getRootPath());
    // the host's blob cache directory, where a store reads blobs of remote volumes through (LocalStoreCache)
    new File("/opt/zimbra/cache").mkdirs();
  }

  /**
   * The attribute schema file the host keeps, in its plainest form: an attr element named after each attribute
   * the stand-in knows.
   */
  static void writeAttrsFile() throws IOException
  {
    StringBuilder xml = new StringBuilder("<attrs>\n");
    for (AttributeInfo info : AttributeInfo.all())
    {
      xml.append("  <attr name=\"").append(info.getName()).append("\"/>\n");
    }
    File file = new File(LocalConfig.get("zimbra_home"), "conf/attrs/zimbra-attrs.xml");
    file.getParentFile().mkdirs();
    java.nio.file.Files.write(file.toPath(), xml.append("</attrs>\n").toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Loads (creating when new) the admin's and the user's mailbox, which tells the mailbox listeners.
   */
  static void loadMailboxes()
  {
    ProvisioningImp provisioning = new ProvisioningImp();
    MailboxManagerImp mailboxManager = new MailboxManagerImp();
    for (String name : new String[]{sAdmin, sUser}) {
      mailboxManager.getMailboxByAccount(provisioning.getAccountByName(name));
    }
  }

  @NotNull
  static Server startJetty(@NotNull String bindHost, int httpPort, int adminPort) throws Exception
  {
    Server server = new Server();

    ServerConnector userConnector = new ServerConnector(server);
    userConnector.setHost(bindHost);
    userConnector.setPort(httpPort);
    userConnector.setName("user");
    ServerConnector adminConnector = new ServerConnector(server);
    adminConnector.setHost(bindHost);
    adminConnector.setPort(adminPort);
    adminConnector.setName("admin");
    server.addConnector(userConnector);
    server.addConnector(adminConnector);

    ServletContextHandler user = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
    user.setContextPath("/");
    user.setVirtualHosts(new String[]{"@user"});
    addServlet(user, new SoapServlet(false), "/service/soap/*");
    addServlet(user, new ExtensionServlet(null), "/service/extension/*");
    addServlet(user, new ExtensionServlet("zimbrasync"), "/Microsoft-Server-ActiveSync/*");
    addServlet(user, new ExtensionServlet("autodiscover"), "/Autodiscover/*");

    ServletContextHandler admin = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
    admin.setContextPath("/");
    admin.setVirtualHosts(new String[]{"@admin"});
    addServlet(admin, new SoapServlet(true), "/service/admin/soap/*");
    addServlet(admin, new ExtensionServlet(null), "/service/extension/*");

    ContextHandlerCollection contexts = new ContextHandlerCollection();
    contexts.addHandler(user);
    contexts.addHandler(admin);
    server.setHandler(contexts);
    server.start();
    return server;
  }

  private static void addServlet(@NotNull ServletContextHandler context, @NotNull HttpServlet servlet, @NotNull String path)
  {
    ServletHolder holder = new ServletHolder(servlet);
    holder.setAsyncSupported(true);
    context.addServlet(holder, path);
  }

  synchronized void start() throws Exception
  {
    Class<?> entryClass = Class.forName(mEntryClassName, true, mExtensionLoader);
    ZalExtension extension = (ZalExtension) entryClass.getDeclaredConstructor().newInstance();
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    thread.setContextClassLoader(mExtensionLoader);
    try
    {
      extension.startup(mController, new WeakReference<ClassLoader>(mExtensionLoader));
    }
    finally
    {
      thread.setContextClassLoader(previous);
    }
    mExtension = extension;
  }

  @Override
  public synchronized void shutdown()
  {
    if (mExtension != null)
    {
      ZalExtension extension = mExtension;
      mExtension = null;
      extension.shutdown();
      System.out.println("Extension " + mEntryClassName + " stopped");
    }
  }

  @Override
  public synchronized void reboot()
  {
    shutdown();
    try
    {
      start();
    }
    catch (Exception e)
    {
      throw new RuntimeException("Extension restart failed", e);
    }
  }

  /**
   * Starts the extension from the jars of the directory; the host API (org.openzal.zal) stays the launcher's.
   */
  @Override
  public synchronized void reload(@NotNull File extensionDirectory) throws IOException
  {
    List<URL> jars = new ArrayList<URL>();
    File[] files = extensionDirectory.listFiles();
    if (files != null)
    {
      for (File file : files)
      {
        if (file.isFile() && file.getName().endsWith(".jar")) {
          jars.add(file.toURI().toURL());
        }
      }
    }
    if (jars.isEmpty()) {
      throw new IOException("No jar in " + extensionDirectory.getPath());
    }
    shutdown();
    mExtensionLoader = new ExtensionClassLoader(jars.toArray(new URL[0]), Launcher.class.getClassLoader());
    try
    {
      start();
    }
    catch (Exception e)
    {
      throw new IOException("Extension start from " + extensionDirectory.getPath() + " failed", e);
    }
  }

  /**
   * Child-first for the extension's classes, parent-first for the JDK and the host API.
   */
  private static class ExtensionClassLoader extends URLClassLoader
  {
    ExtensionClassLoader(URL[] urls, ClassLoader parent)
    {
      super(urls, parent);
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
      if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("org.openzal.zal.")) {
        return super.loadClass(name, resolve);
      }
      Class<?> loaded = findLoadedClass(name);
      if (loaded == null)
      {
        try
        {
          loaded = findClass(name);
        }
        catch (ClassNotFoundException e)
        {
          loaded = getParent().loadClass(name);
        }
      }
      if (resolve) {
        resolveClass(loaded);
      }
      return loaded;
    }
  }

  /**
   * Serves the extension's HTTP handlers by path; a handler that suspends its request returns here.
   */
  static class ExtensionServlet extends HttpServlet
  {
    private final String mFixedPath;

    ExtensionServlet(@Nullable String fixedPath)
    {
      mFixedPath = fixedPath;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
      String path = mFixedPath != null ? mFixedPath : request.getPathInfo();
      HttpHandler handler = path == null ? null : HttpServiceManager.findHandler(path);
      if (handler == null)
      {
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "No handler for " + request.getRequestURI());
        return;
      }
      try
      {
        String method = request.getMethod();
        if ("GET".equals(method)) {
          handler.doGet(request, response);
        } else if ("POST".equals(method)) {
          handler.doPost(request, response);
        } else if ("OPTIONS".equals(method)) {
          handler.doOptions(request, response);
        } else {
          response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        }
      }
      catch (org.eclipse.jetty.continuation.ContinuationThrowable suspended)
      {
        // request suspended: Jetty dispatches it again on resume
      }
      catch (ContinuationThrowable suspended)
      {
        // request suspended: Jetty dispatches it again on resume
      }
    }
  }

  /**
   * Dispatches a JSON SOAP request by element name and namespace to the registered handler.
   */
  static class SoapServlet extends HttpServlet
  {
    private final boolean mAdmin;

    SoapServlet(boolean admin)
    {
      mAdmin = admin;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
      String name = null;
      try
      {
        JsonNode body = SoapJson.parse(new String(readAll(request), StandardCharsets.UTF_8));
        JsonNode element = null;
        // The request element is the first top-level member other than "authToken". Zimbra's own
        // SOAP servlet instead reads the request from a "Body" object and the token from the
        // "Header" context. A request wrapped in Zimbra's envelope therefore resolves here to the
        // name "Body" (or "Header", whichever comes first), so no handler matches and the client
        // gets an UnknownRequest fault.
        Iterator<Map.Entry<String, JsonNode>> fields = body.fields();
        while (fields.hasNext())
        {
          Map.Entry<String, JsonNode> field = fields.next();
          if (!field.getKey().equals("authToken") && name == null)
          {
            name = field.getKey();
            element = field.getValue();
          }
        }
        if (name == null) {
          throw new SoapFault(HttpServletResponse.SC_BAD_REQUEST, "InvalidRequest", "No request element");
        }
        String namespace = element.path(SoapJson.sNamespace)
          .asText(mAdmin ? HostSoapHandlers.sAdminNamespace : HostSoapHandlers.sAccountNamespace);
        SoapHandler handler = SoapServiceManager.getHandler(mAdmin, new QName(name, namespace));
        if (handler == null) {
          throw new SoapFault(HttpServletResponse.SC_BAD_REQUEST, "UnknownRequest", "Unknown request {" + namespace + "}" + name);
        }

        AuthToken token = null;
        String tokenValue = tokenOf(request, body);
        if (tokenValue != null)
        {
          try
          {
            token = AuthToken.getAuthToken(tokenValue);
          }
          catch (AuthTokenException e)
          {
            token = null;
          }
        }
        String accountId = token == null ? null : token.getAccountId();
        SoapNode requestNode = SoapJson.toNode(name, element);
        ZimbraContext context = new ZimbraContext(requestNode, namespace, accountId, accountId, request.getRemoteAddr());
        if (handler.needsAuthentication(context) && token == null) {
          throw new SoapFault(HttpServletResponse.SC_UNAUTHORIZED, "AuthRequired", "Authentication required");
        }
        if (handler.needsAdminAuthentication(context) && (token == null || !token.isAdmin())) {
          throw new SoapFault(HttpServletResponse.SC_FORBIDDEN, "PermissionDenied", "Admin authentication required");
        }

        SoapResponse soapResponse = new SoapResponse();
        ZimbraExceptionContainer exceptionContainer = new ZimbraExceptionContainer();
        handler.handleRequest(context, soapResponse, exceptionContainer);
        Throwable exception = exceptionContainer.getException();
        if (exception != null) {
          int status = exception instanceof AuthTokenException ? HttpServletResponse.SC_UNAUTHORIZED
            : exception instanceof PermissionDeniedException ? HttpServletResponse.SC_FORBIDDEN
            : HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
          throw new SoapFault(status, exception.getClass().getSimpleName(), String.valueOf(exception.getMessage()));
        }

        Object issued = soapResponse.getValues().get("authToken");
        if (name.equals("AuthRequest") && issued != null)
        {
          Cookie cookie = new Cookie(mAdmin ? "ZM_ADMIN_AUTH_TOKEN" : "ZM_AUTH_TOKEN", issued.toString());
          cookie.setPath("/");
          cookie.setHttpOnly(true);
          response.addCookie(cookie);
        }
        String responseName = (name.endsWith("Request") ? name.substring(0, name.length() - "Request".length()) : name) + "Response";
        // The answer holds the response element at the top level. Zimbra instead wraps its JSON
        // responses in a "Body" object next to a "Header", so a client that expects Zimbra's
        // envelope will not find the response element here.
        ObjectNode answer = JsonNodeFactory.instance.objectNode();
        answer.set(responseName, SoapJson.toJson(soapResponse, namespace));
        write(response, HttpServletResponse.SC_OK, answer);
      }
      catch (SoapFault fault)
      {
        writeFault(response, fault.mStatus, fault.mCode, fault.getMessage());
      }
      catch (com.fasterxml.jackson.core.JsonProcessingException e)
      {
        writeFault(response, HttpServletResponse.SC_BAD_REQUEST, "InvalidRequest", "Body is not JSON: " + e.getOriginalMessage());
      }
      catch (RuntimeException e)
      {
        writeFault(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getClass().getSimpleName(), String.valueOf(e.getMessage()));
      }
    }

    @Nullable
    private String tokenOf(@NotNull HttpServletRequest request, @NotNull JsonNode body)
    {
      String authorization = request.getHeader("Authorization");
      if (authorization != null && authorization.startsWith("Bearer ")) {
        return authorization.substring("Bearer ".length()).trim();
      }
      if (body.hasNonNull("authToken")) {
        return body.get("authToken").asText();
      }
      Cookie[] cookies = request.getCookies();
      if (cookies != null)
      {
        String cookieName = mAdmin ? "ZM_ADMIN_AUTH_TOKEN" : "ZM_AUTH_TOKEN";
        for (Cookie cookie : cookies)
        {
          if (cookie.getName().equals(cookieName)) {
            return cookie.getValue();
          }
        }
      }
      return null;
    }

    private static void writeFault(HttpServletResponse response, int status, String code, String reason) throws IOException
    {
      ObjectNode fault = JsonNodeFactory.instance.objectNode();
      fault.putObject("Fault").put("code", code).put("reason", reason);
      write(response, status, fault);
    }

    private static void write(HttpServletResponse response, int status, JsonNode json) throws IOException
    {
      byte[] bytes = SoapJson.mapper().writeValueAsBytes(json);
      response.setStatus(status);
      response.setContentType("application/json; charset=utf-8");
      response.setContentLength(bytes.length);
      response.getOutputStream().write(bytes);
    }

    private static byte[] readAll(HttpServletRequest request) throws IOException
    {
      java.io.InputStream in = request.getInputStream();
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) >= 0) {
        out.write(buffer, 0, read);
      }
      return out.toByteArray();
    }
  }

  private static class SoapFault extends Exception
  {
    private final int    mStatus;
    private final String mCode;

    SoapFault(int status, String code, String reason)
    {
      super(reason);
      mStatus = status;
      mCode = code;
    }
  }
}
