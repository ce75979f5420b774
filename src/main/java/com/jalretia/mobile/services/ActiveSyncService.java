/*
 * HTTP handler for the ActiveSync endpoint that also acts as a switchable Service. doPost and
 * doOptions build a RequestExecutor from RequestExecutorFactory for the request, run it against
 * the response, and turn authentication exceptions into 403 or 401 replies. doGet only writes a
 * status message. start and stop attach and detach this handler through HttpServiceManager, so
 * requests reach it only while its service switch is on.
 */
package com.jalretia.mobile.services;

import com.google.inject.Inject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.mobile.v2.as.exceptions.InvalidRequestException;
import com.jalretia.mobile.v2.as.exceptions.RequestParsingException;
import com.jalretia.mobile.v2.as.exceptions.authentication.AuthenticationParsingException;
import com.jalretia.mobile.v2.as.exceptions.authentication.DeviceSuspendedAuthenticationException;
import com.jalretia.mobile.v2.as.exceptions.authentication.InvalidAuthenticationException;
import com.jalretia.mobile.v2.as.exceptions.authentication.MobileAuthenticationException;
import com.jalretia.mobile.v2.as.exceptions.authentication.WrongServerException;
import com.jalretia.mobile.v2.engine.exceptions.authentication.AccountNotEnabledForMobileException;
import com.jalretia.mobile.v2.engine.exceptions.authentication.InvalidStatusAuthenticationException;
import com.jalretia.mobile.v2.engine.exceptions.authentication.NoDomainAuthenticationException;
import com.jalretia.mobile.v2.engine.exceptions.authentication.NotAllowedAuthenticationException;
import com.jalretia.mobile.v2.engine.executors.RequestExecutor;
import com.jalretia.mobile.v2.engine.executors.RequestExecutorFactory;
import com.jalretia.op.ModuleName;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.openzal.zal.ContinuationThrowable;
import org.openzal.zal.Utils;
import org.openzal.zal.http.HttpHandler;
import org.openzal.zal.http.HttpServiceManager;

public class ActiveSyncService implements HttpHandler, Service
{
  private final HttpServiceManager        mHttpServiceManager;
  private final RequestExecutorFactory mRequestExecutorFactory;

  @Inject
  public ActiveSyncService(HttpServiceManager httpServiceManager, RequestExecutorFactory requestExecutorFactory)
  {
    mHttpServiceManager = httpServiceManager;
    mRequestExecutorFactory = requestExecutorFactory;
  }

  /**
   * Plain-text liveness message; no status is set here, so the container's default applies.
   */
  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    resp.getOutputStream().print(ModuleName.MOBILE.getCommercialName()  + " is up & running.");
  }

  /**
   * Authorization failures for account, status, server or device map to 403. Missing or bad
   * credentials map to 401 with a Basic challenge. Any other exception is logged and mapped to 500, not
   * rethrown.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    try
    {
      // The executor writes the reply body; 200 is set only after execute returns without
      // throwing, so each catch below sets its own status instead.
      final RequestExecutor requestExecutor = mRequestExecutorFactory.createPostExecutor(request);
      requestExecutor.execute(response);
      response.setStatus(HttpServletResponse.SC_OK);

    }
    catch (NotAllowedAuthenticationException ex)
    {
      ZELog.mobile.warn("Authentication failed: " + ex.getMessage());
      sendUserIsForbidden(response);
    }
    catch (InvalidStatusAuthenticationException ex)
    {
      ZELog.mobile.warn("Authentication failed: " + ex.getMessage());
      sendUserIsForbidden(response);
    }
    catch (WrongServerException ex)
    {
      ZELog.mobile.warn("Authentication failed: " + ex.getMessage());
      sendUserIsForbidden(response);
    }
    catch (AccountNotEnabledForMobileException ex)
    {
      ZELog.mobile.warn("Authentication failed: " + ex.getMessage());
      sendUserIsForbidden(response);
    }
    catch (DeviceSuspendedAuthenticationException ex)
    {
      ZELog.mobile.warn("Authentication failed: " + ex.getMessage());
      sendUserIsForbidden(response);
    }
    catch (NoDomainAuthenticationException ex)
    {
      ZELog.mobile.warn("Authentication failed: " + ex.getMessage());
      sendInvalidCredentials(response);
    }
    catch (InvalidAuthenticationException ex)
    {
      ZELog.mobile.warn("Authentication failed: " + ex.getMessage());
      sendInvalidCredentials(response);
    }
    catch (InvalidRequestException e)
    {
      ZELog.mobile.warn("Exception: " + Utils.exceptionToString(e));
      throw new RuntimeException("Invalid request exception");
    }
    catch (RequestParsingException e)
    {
      ZELog.mobile.warn("Exception: " + Utils.exceptionToString(e));
      throw new RuntimeException("Invalid request exception");
    }
    catch (AuthenticationParsingException e)
    {
      ZELog.mobile.warn("Missing authentication information: " + e.getMessage());
      sendInvalidCredentials(response);
    }
    catch (MobileAuthenticationException e)
    {
      ZELog.mobile.warn("Bad credentials: " + e.getMessage());
      sendInvalidCredentials(response);
    }
    catch (ContinuationThrowable e)
    {
      e.throwJettyException();
    }
    catch (Exception e)
    {
      /*internal error*/
      ZELog.mobile.warn("Exception: " + Utils.exceptionToString(e));
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * A 401 with a Basic challenge tells the client to send credentials again, unlike the 403 path.
   */
  private void sendInvalidCredentials(HttpServletResponse response)
  {
    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    response.addHeader("WWW-Authenticate", "Basic realm=\"JalreTia Mobile\"");
  }

  /**
   * A 403 carries no challenge header, so the client is not asked to retry with other credentials.
   */
  private void sendUserIsForbidden(HttpServletResponse response)
  {
    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
  }

  /**
   * The executor is created outside the try, so a failure while building it propagates unmapped;
   * authentication failures map as in doPost, success sets no status, and anything else is
   * rethrown wrapped with its cause.
   */
  public void doOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    final RequestExecutor requestExecutor = mRequestExecutorFactory.createOptionsExecutor(request);

    try
    {
      requestExecutor.execute(response);
    }
    catch (NotAllowedAuthenticationException ex)
    {
      ZELog.mobile.warn("Authentication failed: " + ex.getMessage());
      sendUserIsForbidden(response);
    }
    catch (InvalidStatusAuthenticationException ex)
    {
      ZELog.mobile.warn("Authentication failed: " + ex.getMessage());
      sendUserIsForbidden(response);
    }
    catch (WrongServerException ex)
    {
      ZELog.mobile.warn("Authentication failed: " + ex.getMessage());
      sendUserIsForbidden(response);
    }
    catch (AccountNotEnabledForMobileException ex)
    {
      ZELog.mobile.warn("Authentication failed: " + ex.getMessage());
      sendUserIsForbidden(response);
    }
    catch (DeviceSuspendedAuthenticationException ex)
    {
      ZELog.mobile.warn("Authentication failed: " + ex.getMessage());
      sendUserIsForbidden(response);
    }
    catch (NoDomainAuthenticationException ex)
    {
      ZELog.mobile.warn("Authentication failed: " + ex.getMessage());
      sendInvalidCredentials(response);
    }
    catch (InvalidAuthenticationException ex)
    {
      ZELog.mobile.warn("Authentication failed: " + ex.getMessage());
      sendInvalidCredentials(response);
    }
    catch (Exception e)
    {
      ZELog.mobile.warn("Exception: " + Utils.exceptionToString(e));
      throw new RuntimeException(e);
    }
  }

  /**
   * URL path under which HttpServiceManager serves this handler.
   */
  public String getPath()
  {
    return "/zimbrasync";
  }


  /**
   * Installs this instance with replaceHandler; stop removes the same instance with
   * unregisterHandler.
   */
  @Override
  public void start() throws ServiceStartException
  {
    mHttpServiceManager.replaceHandler(this);
    ZELog.mobile.info("ZxMobile started");
  }

  @Override
  public void stop()
  {
    mHttpServiceManager.unregisterHandler(this);
    ZELog.mobile.info("ZxMobile stopped");
  }
}
