/*
 * Routes administrative API requests to registered modules and either runs them on this server or
 * forwards them to other servers, merging the answers per server. execPAPIRequest finds the module
 * by name, checks authentication, delegation and the required core version, then picks a local or
 * proxied path. proxyRequest sends the context over a link stream, and executeLocalCommand handles
 * the two built-in property actions itself, passing everything else to the module's handler after
 * switch, license and permission checks. Modules come from addPublicAPI, and the link server built
 * in the constructor follows the start/stop service calls.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.ContextNotAuthenticatedError;
import com.jalretia.lib.Error.CoreZimletVersionMismatchError;
import com.jalretia.lib.Error.InvalidPAPIRequest;
import com.jalretia.lib.Error.InvalidPAPIResponseError;
import com.jalretia.lib.Error.InvalidPacketError;
import com.jalretia.lib.Error.InvalidTargetServerFieldError;
import com.jalretia.lib.Error.InvalidValueForPropertyError;
import com.jalretia.lib.Error.ModuleDisabledError;
import com.jalretia.lib.Error.ModuleNotFoundError;
import com.jalretia.lib.Error.UnableToProxyRequestError;
import com.jalretia.lib.Error.UserCannotPerformActionError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.log.ZELogger;
import com.jalretia.lib.switches.Service;
import com.jalretia.license.LicenseManager;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.TextUtils;
import com.jalretia.utils.JalretiaVersion;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

@Singleton
public class PublicAPIManager
  implements ZELogger, Service
{
  /**
   * Static so the static proxyRequest can open streams without an instance; every manager shares
   * this one helper.
   */
  private static final ZEClientHelper mClientHelper = new ZEClientHelper();
  private final Provisioning mProvisioning;
  private final LicenseManager mLicenseManager;
  private final PackageVendor mPackageVendor;
  /**
   * Searched in insertion order and never deduplicated, so when two modules share a name the first
   * one registered always handles requests.
   */
  private List<ZEPublicAPI> mPublicAPIList;
  private ZELinkServer mProtocolServer;

  @Inject
  public PublicAPIManager(Provisioning provisioning, LicenseManager licenseManager, PackageVendor packageVendor)
  {
    mProvisioning = provisioning;
    mLicenseManager = licenseManager;
    mPackageVendor = packageVendor;
    mPublicAPIList = new LinkedList<>();
    // Built eagerly, so addZxLinkAPI and stop can reach it before start; start only starts it.
    mProtocolServer = new ZELinkServer(this, mProvisioning);
  }

  public void start()
    throws Service.ServiceStartException
  {
    mProtocolServer.start();
  }

  public void stop()
  {
    if (mProtocolServer != null)
      mProtocolServer.shutdown();
  }

  public void addPublicAPI(ZEPublicAPI papi)
  {
    mPublicAPIList.add(papi);
  }

  public void addZxLinkAPI(ZELinkAPI api)
  {
    if (mProtocolServer != null)
      mProtocolServer.addZxLinkAPI(api);
  }

  /**
   * Forwards one request to one server and returns that server's JSON answer, or an empty object
   * if no packet comes back. The header is the context's JSON without targetServers, plus origin
   * and authAccountId, which is null for an unauthenticated context. Only InvalidPacketError is
   * wrapped, into UnableToProxyRequestError with the original as cause; other ZxErrors reach the
   * caller unchanged.
   */
  public static JSONObject proxyRequest(ZEPAPIContext context, String server)
    throws ZxError
  {
    String accountId = null;
    if (context.getAuthAccount() != null) accountId = context.getAuthAccount().getId();
    JSONObject request = context.createJSON();
    request.remove("targetServers");
    request.put("origin", context.getOrigin());
    request.put("authAccountId", accountId);
    JSONObject answer = new JSONObject();
    try
    {
      ZELinkStream stream;
      // The action name is compared case-insensitively; getVersion alone uses the two-argument
      // form of openStreamTo.
      if ((context.getAction().equalsIgnoreCase("getVersion")))
        stream = mClientHelper.openStreamTo(server, true);
      else
        stream = mClientHelper.openStreamTo(server);
      try
      {
        stream.writeHeader(request);

        byte[] content = context.getContent();
        // The body travels as stream 1 and is left out entirely when the context has no content.
        if (content != null) stream.writeStream(1, content);
        stream.writeEndOfPacket();
        // If readPacket returns false, the empty object built above is returned.
        if (stream.readPacket()) answer = stream.getJSON();
      }
      finally
      {
        // Closed even when writing or reading throws, before any exception leaves this method.
        stream.close();
      }
    }
    catch (InvalidPacketError ex)
    {
    	ZxError newEx = new UnableToProxyRequestError(context.getModuleName(), context.getAction());
    	newEx.initCause(ex);
      	throw newEx;
    }
   

    return answer;
  }

  /**
   * All failures inside the try end up as error responses, so callers get a ZEPAPIResponse rather
   * than an exception in practice.
   */
  public ZEPAPIResponse execPAPIRequest(ZEPAPIContext context)
    throws InvalidPAPIRequest, ContextNotAuthenticatedError
  {
    try
    {
      ZEPublicAPI papi = null;
    
      for (ZEPublicAPI current : mPublicAPIList)
      {
        if (current.getModuleName().equals(context.getModuleName()))
        {
          papi = current;
          break;
        }
      }
      if (papi == null)
        throw new ModuleNotFoundError(context.toString());

      // Because && binds tighter than ||, this rejects an unauthenticated context, or an
      // authenticated one that is neither admin nor delegated admin.
      if ((!context.isAuth()) || (!context.isAdmin()) && (!context.isDelagatedAdmin()))
        throw new ContextNotAuthenticatedError(context);
      // A module that refuses delegated admins turns away contexts whose only right is delegated
      // admin; full admins still pass.
      if ((!papi.allowDelegatedAdmin()) && (context.isOnlyDelagatedAdmin()))
        throw new ContextNotAuthenticatedError(context);

      ZELog.core.debug(this, "Exec: " + context.getModuleName() + "/" + context.getAction());

      String requiredCoreVersion = context.getParameter("requiredCoreVersion", null);
      // The version check applies only when requiredCoreVersion is given, and never to
      // getLicenseInfo, doLicenseChecks or getVersion. A mismatch returns an error response
      // instead of throwing.
      if ((!context.getAction().equals("getLicenseInfo")) && (!context.getAction().equals("doLicenseChecks")) && (!context.getAction().equals("getVersion")) && (requiredCoreVersion != null) && (!requiredCoreVersion.equals(JalretiaVersion.current.toString())))
      {
        return ZEPAPIResponse.fromError(new CoreZimletVersionMismatchError());
      }

      String[] serverList = null;
      boolean isLocalCommand;
      // A malformed targetServers field surfaces as InvalidTargetServerFieldError, keeping the
      // JSON error as cause.
      try {
        isLocalCommand = context.isLocalCommand();
        if (!isLocalCommand)
          serverList = context.getTargetServers();
      } catch (JSONException ex) {
        InvalidPAPIRequest newEx = new InvalidTargetServerFieldError();
        newEx.initCause(ex);
        throw newEx;
      }
      boolean proxiedToMyself = context.isCommandProxiedToMyself();
      // A request proxied to this server runs locally but is wrapped like a proxied answer. For
      // targetServers ["a"] the result is {"response":{"a":{...local
      // json...}},"nested":true,"ok":true}.
      if ((isLocalCommand) || (proxiedToMyself))
      {
        ZEPAPIResponse resp = executeLocalCommand(context, papi);
        if (proxiedToMyself)
        {
          JSONObject response = new JSONObject();
          ZEPAPIResponse proxiedResp = new ZEPAPIResponse();
          response.put(context.getTargetServers()[0], resp.json());
          proxiedResp.json().put("response", response);
          proxiedResp.json().put("nested", Boolean.valueOf(true));
          proxiedResp.json().put("ok", Boolean.valueOf(true));
          return proxiedResp;
        }
        return resp;
      }

      String serverListStr = TextUtils.objectToString(serverList);
      ZELog.core.debug(this, "Proxying request " + context.getModuleName() + "/" + context.getAction() + " to: " + serverListStr);

      ZEPAPIResponse resp = new ZEPAPIResponse();
      JSONObject response = new JSONObject();
      JSONObject answer;
      for (String server : serverList)
      {
        // The current server or any case of "localhost" runs locally instead of opening a stream
        // to itself.
        if ((server.equals(ZEConfig.getCurrentServer())) || (server.equalsIgnoreCase("localhost")))
        {
          answer = executeLocalCommand(context, papi).json();
        }
        else
        {
          try
          {
            ZELog.core.debug(this, "Sending proxy request to " + server + "...");
            answer = proxyRequest(context, server);
            ZELog.core.debug(this, "Server " + server + " answered.");
          }
          catch (ZxError ex)
          {
            ZELog.core.warn(this, "Exception: " + Utils.exceptionToString(ex));
            answer = ZEPAPIResponse.fromError(ex).json();
          }
        }

        response.put(server, answer);
      }

      resp.setResponse(response);
      resp.json().put("nested", Boolean.valueOf(true));

      // The overall response is marked ok even when some servers failed; per-server failures live
      // only inside their entries.
      return resp.setOk();
    }
    catch (Throwable ex)
    {
      ZELog.core.warn(this, "Context: " + context + " | Exception: " + Utils.exceptionToString(ex));
      return ZEPAPIResponse.fromException(ex);
    }
  }

  /**
   * The index in defaultActions selects the switch case: 0 for setPublicProperties, 1 for
   * getPublicProperties. Any other action goes to the module's handler below.
   */
  private ZEPAPIResponse executeLocalCommand(ZEPAPIContext context, ZEPublicAPI papi)
  {
    String[] defaultActions = { "setPublicProperties", "getPublicProperties" };

    Integer action = null;
    for (int n = 0; n < defaultActions.length; n++) {
      if (defaultActions[n].equals(context.getAction()))
      {
        action = n;
        break;
      }
    }

    if (action != null)
    {
      ZEPAPIResponse resp = new ZEPAPIResponse();
      try
      {
        switch (action.intValue())
        {
        case 0:
        {
          // Each key of the "properties" object is applied as a string value. The first invalid
          // value returns an encoded error at once: keys set before it keep their new values and
          // ZEConfig.flush is not reached.
          JSONObject obj = context.getJSONObject("properties");

          Iterator it = obj.keys();
          ModuleProperties moduleProperties = papi.getModuleProperties();
          JSONArray mainArray = new JSONArray();
          while (it.hasNext()) {
            String key = (String)it.next();
            if (moduleProperties.contains(key))
            {
              Property property = moduleProperties.get(key);
              try {
                property.set(obj.getString(key));
              }catch (InvalidValueForPropertyError e) {
                ZEPAPIResponse response = ZEPAPIHandler.encodeError(resp, e);
                
                return response;
              }
              mainArray.put("Property " + key + " set to " + property.get());
            }
            else {
              ZELog.core.warn(this, "setPublicProperties: unknown key: " + key);
              // Unknown keys are only reported, not rejected, so one request can mix valid and
              // unknown names.
              mainArray.put("Unknown property: " + key);
            }
          }
          // The messages go under the empty-string key, and flush persists all accepted changes
          // after the loop.
          resp.json().put("response", new JSONObject().put("", mainArray));
          resp.json().put("nested", Boolean.valueOf(false));
          resp.json().put("ok", Boolean.valueOf(true));
          ZEConfig.flush();
          break;
        }
        case 1:
        {
          ModuleProperties moduleProperties = papi.getModuleProperties();
          JSONObject properties = new JSONObject();
          JSONObject defaults = new JSONObject();
          JSONObject descriptions = new JSONObject();
          JSONObject default_descriptions = new JSONObject();
          JSONObject allowed_values = new JSONObject();
          JSONObject relatedServices = new JSONObject();
          JSONObject relatedProperties = new JSONObject();

          JSONArray array = context.getJSONArray("properties");
          // A non-empty list returns exactly the keys named, hidden ones included, skips null or
          // empty names and fills unknown names with placeholders. An empty list returns every
          // property not marked hidden.
          if (array.length() > 0)
          {
            for (int n = 0; n < array.length(); n++) {
              String key = array.getString(n);
              if ((key != null) && (key.length() != 0))
              {
                boolean contains = moduleProperties.contains(key);
                if (contains) {
                  Property property = moduleProperties.get(key);
                  properties.put(key, property.get());
                  defaults.put(key, property.info().defaultValue());
                  default_descriptions.put(key, property.info().defaultDescription());
                  allowed_values.put(key, property.info().allowedValues());
                  descriptions.put(key, property.info().description());
                  relatedServices.put(key, new JSONArray(property.info().getRelatedServices()));
                  relatedProperties.put(key, new JSONArray(property.info().getRelatedProperties()));
                } else {
                  properties.put(key, "Unknown Property");
                  defaults.put(key, "Unknown Property");
                  default_descriptions.put(key, "");
                  allowed_values.put(key, "");
                  descriptions.put(key, "");
                  relatedServices.put(key, new JSONArray());
                  relatedProperties.put(key, new JSONArray());
                }
              }
            }
          }
          else
            for (String key : moduleProperties) {
              Property property = moduleProperties.get(key);

              if (!property.info().isHidden()) {
                properties.put(key, property.get());
                defaults.put(key, property.info().defaultValue());
                descriptions.put(key, property.info().description());
                default_descriptions.put(key, property.info().defaultDescription());
                allowed_values.put(key, property.info().allowedValues());
                relatedServices.put(key, new JSONArray(property.info().getRelatedServices()));
                relatedProperties.put(key, new JSONArray(property.info().getRelatedProperties()));
              }
            }
          

          JSONObject response = new JSONObject();
          response.put("properties", properties);
          response.put("defaults", defaults);
          response.put("descriptions", descriptions);
          response.put("default_descriptions", default_descriptions);
          response.put("allowed_values", allowed_values);
          response.put("relatedServices", relatedServices);
          response.put("relatedProperties", relatedProperties);
          resp.json().put("response", response);
          resp.json().put("nested", Boolean.valueOf(false));
          resp.json().put("ok", Boolean.valueOf(true));
        }
        }
      }
      catch (Throwable exception)
      {
        ZELog.core.warn(this, "Context: " + context + " | Exception: " + Utils.exceptionToString(exception));
        resp = ZEPAPIResponse.fromException(exception);
      }
      return resp;
    }

    try
    {
      String actionStr = context.getAction();
      PapiHandlerProvider factory = papi.getHandlerFactory();
      ZEPAPIHandler handler = factory.getHandler(actionStr);
  
      String moduleName = papi.getModuleName();
      boolean isLicensed = mLicenseManager.getLicense().isModuleLicensed(moduleName);
      // Only handlers that need the module enabled are refused, when the module switch is off or
      // the module is not licensed; other handlers run regardless.
      boolean cannotExecute = (handler.needsModuleEnabled()) && ((!papi.getSwitchProvider().getModuleSwitch().isOn()) || (!isLicensed));
  
      if (cannotExecute)
      {
        return ZEPAPIResponse.fromError(new ModuleDisabledError(moduleName));
      }
  
      boolean global = context.isAdmin();
      boolean delegated = context.isDelagatedAdmin();
      boolean delegatedAllowed = handler.allowDelegatedAdmin(context);
      // A global admin is always allowed, while a delegated admin passes only if this handler
      // accepts that context.
      boolean allowed = (global) || ((delegated) && (delegatedAllowed));
      
      if (!allowed)
      {
        return ZEPAPIResponse.fromError(
        	new UserCannotPerformActionError(context.getAuthAccount().getName(), actionStr)
        );
      }
  
      ZEPAPIResponse resp = handler.handle(context);
  
      if (resp == null)
      {
        // A handler returning null is treated as a failure and becomes an error response through
        // the catches below.
        throw new InvalidPAPIResponseError();
      }
  
      return resp;
    } catch (ZxError ex) {
      ZELog.core.warn(this, "Context: " + context + " | Exception: " + Utils.exceptionToString(ex));
      return ZEPAPIResponse.fromError(ex);
    }
    catch (Throwable ex)
    {
      ZELog.core.warn(this, "Context: " + context + " | Exception: " + Utils.exceptionToString(ex));
      return ZEPAPIResponse.fromException(ex);
    }
  }

  public String getLoggerName()
  {
    return this.mPackageVendor.prefixName(" API Manager");
  }
}
