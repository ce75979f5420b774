/*
 * Builds the mobile module on a real Guice injector, creating a test domain and account when they
 * are absent, and posts ActiveSync requests straight into ActiveSyncService.doPost. Requests and
 * responses are dynamic proxies backed by plain maps and byte streams. Each post fills an Answer
 * with the status, the headers and the body converted from WBXML to XML. The static wbxml method
 * builds request bodies from a flat list of tags, texts, byte arrays and nulls.
 */
package com.jalretia.mobile;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.jalretia.base.JalretiaGuiceModule;
import com.jalretia.base.ModuleProvider;
import com.jalretia.core.config.AccountConfigMigrator;
import com.jalretia.lib.ZEModule;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.mobile.services.ActiveSyncService;
import com.jalretia.mobile.v2.as.encoders.WbXmlStreamWriter;
import com.jalretia.mobile.v2.as.xml.Wbxml2Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.extension.ZalExtensionController;

/**
 * The mobile module as the entry's injector builds it and ModuleProvider lists it, and requests
 * posted to its ActiveSync handler the way the host's servlet hands them over.
 */
final class MobileFixture
{
  /**
   * The one account every fixture uses. sPassword is the password the account is created with and
   * the one tests send when authentication should pass.
   */
  static final String sUser     = "user@example.com";
  static final String sPassword = "password";

  final Injector          mInjector;
  final MobileModule      mModule;
  final ActiveSyncService mActiveSync;

  MobileFixture() throws Exception
  {
    // The host callbacks do nothing, since no extension is reloaded, rebooted or shut down here.
    ZalExtensionController controller = new ZalExtensionController(new ZalExtensionController.Host()
    {
      public void reload(File extensionDirectory) {}
      public void reboot() {}
      public void shutdown() {}
    }, false);
    mInjector = Guice.createInjector(
      new JalretiaGuiceModule(controller, new WeakReference<ClassLoader>(getClass().getClassLoader()))
    );
    ProvisioningImp provisioning = mInjector.getInstance(ProvisioningImp.class);
    // The domain and account are created only when absent, so later fixtures in the same process
    // reuse them together with their mail and config.
    if (provisioning.getDomainByName("example.com") == null)
    {
      provisioning.createDomain("example.com", new HashMap<String, Object>());
    }
    if (provisioning.getAccountByName(sUser) == null)
    {
      Map<String, Object> attrs = new HashMap<String, Object>();
      // A name-based UUID of the user name gives the same account id every time the account is
      // created.
      attrs.put(ProvisioningImp.A_zimbraId, UUID.nameUUIDFromBytes(sUser.getBytes(StandardCharsets.UTF_8)).toString());
      provisioning.createAccount(sUser, sPassword, attrs);
    }
    // What the account config listener does when a mailbox is created.
    new AccountConfigMigrator(mailbox(), new JSONObject()).migrate();

    MobileModule mobileModule = null;
    // The module is taken from ModuleProvider's own list rather than from the injector, so the
    // fixture fails if the module is not registered there. With several matches, the last one is
    // kept.
    for (ZEModule module : mInjector.getInstance(ModuleProvider.class).getModules())
    {
      if (module instanceof MobileModule)
      {
        mobileModule = (MobileModule) module;
      }
    }
    if (mobileModule == null)
    {
      throw new IllegalStateException("MobileModule is not in ModuleProvider's list");
    }
    mModule = mobileModule;
    mActiveSync = mInjector.getInstance(ActiveSyncService.class);
  }

  /**
   * Looked up through the account on every call, so callers always get sUser's mailbox as the
   * injector's MailboxManager returns it at that moment.
   */
  Mailbox mailbox()
  {
    return mInjector.getInstance(MailboxManager.class)
      .getMailboxByAccount(mInjector.getInstance(ProvisioningImp.class).getAccountByName(sUser));
  }

  /**
   * A WBXML request body: tags are (code page << 8) | token; a tag followed by a String is a leaf
   * with that text (a byte[]: opaque data), a tag followed by null opens an element, null alone closes it.
   */
  static byte[] wbxml(Object... parts) throws IOException
  {
    // For example, wbxml(FOLDER_SYNC, null, FOLDER_KEY, "0", null) works like this: FOLDER_SYNC
    // followed by null opens that element and skips the null, FOLDER_KEY followed by "0" writes a
    // leaf, and the last null closes FolderSync.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    WbXmlStreamWriter writer = new WbXmlStreamWriter(out);
    writer.writeHeader();
    // Each step consumes either a tag with the value after it or a lone null. A non-null entry in
    // tag position must be an Integer, or the cast throws ClassCastException.
    for (int i = 0; i < parts.length; i++)
    {
      if (parts[i] == null)
      {
        writer.writeEndTag();
      }
      else if (i + 1 < parts.length && parts[i + 1] instanceof String)
      {
        writer.writeTagWithContent((Integer) parts[i], (String) parts[++i]);
      }
      else if (i + 1 < parts.length && parts[i + 1] instanceof byte[])
      {
        writer.writeTagWithContent((Integer) parts[i], new ByteArrayInputStream((byte[]) parts[++i]));
      }
      else
      {
        // Reached for a tag followed by null or by nothing at all. The i++ skips the null that
        // marks the tag as an opening one.
        writer.writeTagWithContent((Integer) parts[i]);
        i++;
      }
    }
    writer.flush();
    return out.toByteArray();
  }

  static final class Answer
  {
    /**
     * mStatus stays 200 unless the handler calls setStatus or sendError, and mXml stays empty when
     * the handler writes no body.
     */
    int                 mStatus = 200;
    Map<String, String> mHeaders = new HashMap<String, String>();
    String              mXml = "";
  }

  Answer post(String command, String device, String password, String policyKey, byte[] body) throws Exception
  {
    final Map<String, String> headers = new HashMap<String, String>();
    // Basic authentication of sUser with the given password, which lets a test send a wrong one.
    headers.put("Authorization", "Basic " + Base64.getEncoder()
      .encodeToString((sUser + ":" + password).getBytes(StandardCharsets.UTF_8)));
    headers.put("MS-ASProtocolVersion", "14.1");
    headers.put("User-Agent", "Android/4.4-EAS-1.3");
    headers.put("Content-Type", "application/vnd.ms-sync.wbxml");
    // The header is added only when a key is given; null stands for a device that holds no policy
    // key yet.
    if (policyKey != null)
    {
      headers.put("X-MS-PolicyKey", policyKey);
    }
    final Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("Cmd", command);
    parameters.put("User", sUser);
    parameters.put("DeviceId", device);
    parameters.put("DeviceType", "Android");
    // The same values as the parameters, also given as the raw query string for code that reads
    // that instead.
    final String query = "Cmd=" + command + "&User=" + sUser + "&DeviceId=" + device + "&DeviceType=Android";
    // One stream is shared by every getInputStream call, so a repeated call continues where the
    // last read stopped rather than starting over.
    final InputStream content = new ByteArrayInputStream(body);
    // Holds the request attributes. The continuation proxy reads its own attributes from this map
    // under a "continuation." prefix.
    final Map<String, Object> attributes = new HashMap<String, Object>();
    // The request is dispatched once: its continuation is always the initial one.
    attributes.put("org.eclipse.jetty.continuation", Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[]{org.eclipse.jetty.continuation.Continuation.class},
      (proxy, method, args) -> method.getName().equals("isInitial") ? Boolean.TRUE
        : method.getName().equals("getAttribute") ? attributes.get("continuation." + args[0])
        : null));
    HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) ->
      {
        // Only the methods listed give an answer; every other request method returns null.
        switch (method.getName())
        {
          case "getHeader": return headers.get(args[0]);
          case "getParameter": return parameters.get(args[0]);
          case "getQueryString": return query;
          case "getRemoteAddr": return "127.0.0.1";
          case "getMethod": return "POST";
          case "getRequestURI": return "/Microsoft-Server-ActiveSync";
          case "getAttribute": return attributes.get(args[0]);
          case "setAttribute": attributes.put((String) args[0], args[1]); return null;
          case "getContentType": return headers.get("Content-Type");
          case "getContentLength": return body.length;
          case "getInputStream": return new ServletInputStream()
          {
            public int read() throws IOException { return content.read(); }
            public boolean isFinished() { return false; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) {}
          };
          default: return null;
        }
      });
    final Answer answer = new Answer();
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) ->
      {
        switch (method.getName())
        {
          // sendError records only the status code; any message passed with it is dropped.
          case "setStatus": case "sendError": answer.mStatus = (Integer) args[0]; return null;
          case "setHeader": case "addHeader": answer.mHeaders.put((String) args[0], String.valueOf(args[1])); return null;
          case "setContentType": answer.mHeaders.put("Content-Type", (String) args[0]); return null;
          case "getOutputStream": return new ServletOutputStream()
          {
            public void write(int b) { out.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) {}
          };
          // Always reported as not committed, so the handler may still set the status and headers
          // after it has started writing.
          case "isCommitted": return Boolean.FALSE;
          default: return null;
        }
      });
    // Runs on the calling thread, and the output is read only after doPost returns.
    mActiveSync.doPost(request, response);
    byte[] bytes = out.toByteArray();
    // An empty body is kept as an empty string instead of being passed to Wbxml2Xml.
    answer.mXml = bytes.length == 0 ? "" : new Wbxml2Xml().toXml(bytes);
    return answer;
  }
}
