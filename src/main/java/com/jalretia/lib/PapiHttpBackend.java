/*
 * Handles HTTP GET and POST requests on /jalretia by building a public API context and passing it
 * to the public API manager, then writing the response text. It takes the first value of each
 * request parameter, and for multipart POSTs the body of the first uploaded part that has a
 * content type. The admin auth token cookie, when present and valid, decides the account and the
 * admin flags. Every exception from these steps becomes an error response through
 * ZEPAPIResponse.fromException, except upload failures, which are only logged.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.jalretia.lib.Error.MissingParametersError;
import com.jalretia.lib.log.ZELog;
import com.jalretia.utils.PackageVendor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.openzal.zal.Account;
import org.openzal.zal.AuthToken;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.AuthTokenException;
import org.openzal.zal.http.HttpHandler;

/**
 * HTTP entry point for the public API under /jalretia. GET and POST are handled the same way.
 */
public class PapiHttpBackend implements HttpHandler
{
  private final PublicAPIManager        mPAPIManager;
  private final Provisioning            mProvisioning;
  private final PackageVendor           mPackageVendor;

  @Inject
  public PapiHttpBackend(
      PublicAPIManager papiManager,
      Provisioning provisioning,
      PackageVendor packageVendor
  )
  {
    mPAPIManager = papiManager;
    mProvisioning = provisioning;
    mPackageVendor = packageVendor;
  }

  @Override
  public void doGet(
      HttpServletRequest req,
      HttpServletResponse resp
  ) {
    handleRequest(req, resp);
  }

  @Override
  public void doPost(
      HttpServletRequest req,
      HttpServletResponse resp
  ) {
    handleRequest(req, resp);
  }

  /**
   * OPTIONS requests get no body and no headers from this handler.
   */
  @Override
  public void doOptions(
      HttpServletRequest req,
      HttpServletResponse resp
  ) throws ServletException, IOException {
  }

  @Override
  public String getPath() {
    return "/jalretia";
  }

  public void handleRequest(
      HttpServletRequest req,
      HttpServletResponse servletResp
  ) {

    ZEPAPIResponse resp = null;
    // Parameters are read before any multipart parsing; the module and action names used below
    // come from this map.
    Map<String,String[]> parametersMap = req.getParameterMap();
    try {

      byte[] content = null;

      // Only multipart POSTs are checked for an uploaded body; for any other request the content
      // stays null.
      if (req.getMethod().equals("POST") && ServletFileUpload.isMultipartContent(req)) {
        DiskFileItemFactory itemFactory = new DiskFileItemFactory();

        ServletFileUpload fileupload = new ServletFileUpload(itemFactory);
        // The limit covers the whole request: 1024 * 128 = 131072 bytes, so a larger upload makes
        // parseRequest throw.
        fileupload.setSizeMax(1024 * 128);

        List<FileItem> items = null;
        try {
          items = fileupload.parseRequest(req);

          for (FileItem item : items)
          {
            // Items with no content type or an empty one are skipped; only the first item that has
            // one gives the content.
            if ( item.getContentType() != null && !item.getContentType().isEmpty() )
            {
              content = item.get();
              break;
            }
          }
        }
        catch (Exception ex) {
          ZELog.core.info(getLoggerName() + " Upload error: " + Utils.exceptionToString(ex));
          // After an upload error the method returns without writing anything to the servlet
          // response.
          return;
        }
        finally {
          // Every parsed item is deleted in the finally block, whether or not parsing finished,
          // after its bytes were copied into content.
          if (items != null) {
            for (FileItem item : items) {
              item.delete();
            }
          }
        }
      }

      HashMap<String, String> map = new HashMap<String, String>();
      for(Iterator<String> it = parametersMap.keySet().iterator(); it.hasNext(); ) {
        String key = it.next();
        // When a name has several values, only the first is kept, for example a=1&a=2 gives a ->
        // "1".
        String val = parametersMap.get(key)[0];
        map.put(key, val);
      }

      if ( !parametersMap.containsKey("module") || !parametersMap.containsKey("action") )
      {
        // This error is caught by the outer catch and becomes the response, like any other failure
        // below.
        throw new MissingParametersError();
      }

      //GET PARAMETERS
      String module = parametersMap.get("module")[0];
      String action = parametersMap.get("action")[0];

      String authTokenStr = null;
      Cookie[] cookies = req.getCookies();
      if (cookies != null) {
        for (int n = 0; n < cookies.length; n++) {
          Cookie cookie = cookies[n];
          // Only the ZM_ADMIN_AUTH_TOKEN cookie is checked, and the first match is used.
          if (cookie.getName().equals("ZM_ADMIN_AUTH_TOKEN")) {
            authTokenStr = cookie.getValue();
            break;
          }
        }
      }

      boolean isAuth = false;
      boolean isAdmin = false;
      boolean isDelagatedAdmin = false;
      Account account = null;

      // A token that cannot be parsed is logged and the request goes on unauthenticated, with all
      // flags false and a null account.
      if (authTokenStr != null) {
        try {
          AuthToken authToken = AuthToken.getAuthToken(authTokenStr);
          account = mProvisioning.getAccountById(authToken.getAccountId());
          isAdmin = authToken.isAdmin();
          isDelagatedAdmin = authToken.isDelegatedAdmin();
          isAuth = true;
        }
        catch (AuthTokenException ex) {
          ZELog.core.info(getLoggerName() + " Exception: " + Utils.exceptionToString(ex));
        }
      }


      //create context
      ZEPAPIContext papiContext = new ZEPAPIContext(
          "REST",
          module,
          action,
          map,
          content,
          isAuth,
          isAdmin,
          isDelagatedAdmin,
          account,
          mProvisioning
      );
      // Any exception thrown by the manager is caught below, so resp is always set before the
      // write.
      resp = mPAPIManager.execPAPIRequest(papiContext);

    }
    catch (Exception exception)
    {
      resp = ZEPAPIResponse.fromException(exception);
    }

    try {
      // The response is written as resp.toString(); a write failure is only logged at debug level.
      servletResp.getWriter().print(resp.toString());
    }
    catch (IOException ex) {
      ZELog.core.debug(getLoggerName() + " exception in writing http response: " + Utils.exceptionToString(ex));
    }

  }

  public String getLoggerName()
  {
    return  mPackageVendor.prefixName(" API HTTP Handler");
  }
}
