/*
 * Handles an admin request that changes a domain's account limit, its mailbox quota and its
 * per-COS account limits, runs the change as a queued upsert operation and waits for it to finish.
 * handle checks its inputs in a fixed order: admin version, authenticated account, at least one
 * change, a parseable quota, an existing domain and well-formed COS limits. Every rejection goes
 * through logErrorAction_addInfo_thenReturn, which writes a failed admin action from the shared
 * info map before encoding the error. normalizeCosLimits builds the COS-to-limit map and addToMap
 * parses each limit string. On success the response is written and the domain's cache entry is
 * flushed.
 */
package com.jalretia.admin.papi;

import com.google.inject.Inject;
import com.jalretia.admin.ZxAdminAction;
import com.jalretia.admin.ZxAdminActivityLogger;
import com.jalretia.admin.properties.AdminProperties;
import com.jalretia.lib.Error.AuthenticationError;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.InvalidQuotaStringError;
import com.jalretia.lib.Error.NoChangeSpecifiedError;
import com.jalretia.lib.Error.UnableToFindDomainError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEArrayUtils;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.DomainCOSMaxAccounts;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationExitStatus;
import com.jalretia.op.OperationManager;
import com.jalretia.op.StatefulOperation;
import com.jalretia.op.admin.UpsertDomainOperationFactory;
import com.jalretia.utils.TextUtils;

import io.netty.util.concurrent.Future;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.CacheEntryType;
import org.openzal.zal.Cos;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

public class SetDomainSettingsHandler extends ZEPAPIHandler
{
  /**
   * Reset rejects a COS that is already in the map, while Add sums the new limit into the existing
   * entry.
   */
  public enum Mode {Add, Reset}

  private final Provisioning                 mProvisioning;
  private final AdminProperties              mAdminProperties;
  private final ZxAdminActivityLogger        mAdminActivityLogger;
  private final UpsertDomainOperationFactory mUpsertDomainOperationFactory;
  private final OperationManager             mOperationManager;
  private final ConfigProvider               mConfigProvider;
  private final GlobalConfig                 mGlobalConfig;

  @Inject
  public SetDomainSettingsHandler(
    UpsertDomainOperationFactory upsertDomainOperationFactory,
    OperationManager operationManager,
    Provisioning provisioning,
    AdminProperties adminProperties,
    ZxAdminActivityLogger adminActivityLogger,
    ConfigProvider configProvider
  )
  {
    // The global config is taken from the provider once, when the handler is built, and handle
    // reads the admin version from that object on every request.
    mGlobalConfig = configProvider.getGlobalConfig();
    mProvisioning = provisioning;
    mAdminProperties = adminProperties;
    mAdminActivityLogger = adminActivityLogger;
    mUpsertDomainOperationFactory = upsertDomainOperationFactory;
    mOperationManager = operationManager;
    mConfigProvider = configProvider;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    // A version below 1 ends the request before auth or parameter checks, so no admin action is
    // logged for it.
    int adminVersion = mGlobalConfig.getAdminVersion();
    if(adminVersion < 1) {
      return encodeError(new GenericError("Action not allowed, is necessary to perform the migration"));
    }

    ZEPAPIResponse resp = new ZEPAPIResponse();
    ZxAdminActivityLogger logger = mAdminActivityLogger;
    
    // The same info map is passed to every logging path, so each admin log entry for this request
    // carries the request's parameters, plus a reason or numbered errors when it fails.
    Map<String, String> info = new HashMap<String, String>();
    String domainStr               = context.getParameter("domain");
    Integer accountLimit           = context.getInteger("accountLimit", null);
    String domainAccountQuotaStr   = context.getParameter("domainAccountQuota", null);
    String resetCosLimitString     = context.getParameter("resetCosLimits", null);
    String addCosLimitString       = context.getParameter("addCosLimits", null);
    String fromIP                  = context.getParameter("requestIp", "");
    // This check must come before any logging, because every logging path calls
    // authAccount.getName().
    Account authAccount = context.getAuthAccount();
    if (authAccount == null)
      return encodeError(new AuthenticationError());

    info.put("targetDomain", domainStr);

    if (accountLimit != null)
      info.put("accountLimit", accountLimit.toString());
    if (domainAccountQuotaStr != null)
      info.put("domainAccountQuota", domainAccountQuotaStr);
    // "emptyAll" clears the COS limits in normalizeCosLimits and is never copied into the logged
    // info.
    if(resetCosLimitString != null && !resetCosLimitString.equals("emptyAll"))
      info.put("resetCosLimit", resetCosLimitString);
    if(addCosLimitString != null && !addCosLimitString.equals("emptyAll"))
      info.put("addCosLimit", addCosLimitString);

    if(
      (accountLimit == null) &&
      (domainAccountQuotaStr == null) &&
      (resetCosLimitString == null) &&
      (addCosLimitString == null)
    )
      return logErrorAction_addInfo_thenReturn(
        context,
        logger,
        new NoChangeSpecifiedError(),
        authAccount,
        fromIP,
        info,
        resp
      );

    long domainAccountQuota = 0;
    try
    {
      if (domainAccountQuotaStr != null)
      {
        domainAccountQuota = TextUtils.stringSizeToBytes(domainAccountQuotaStr);
      }
    }
    catch (ZxError ze)
    {
      return logErrorAction_addInfo_thenReturn(
        context,
        logger,
        new InvalidQuotaStringError(),
        authAccount,
        fromIP,
        info,
        resp
      );
    }

    Domain domain = ZEUtils.getDomainByNameOrId(mProvisioning, domainStr);
    if (domain == null)
      return logErrorAction_addInfo_thenReturn(
        context,
        logger,
        new UnableToFindDomainError(domainStr),
        authAccount,
        fromIP,
        info,
        resp
      );

    List<String> errors = new ArrayList<String>();

    // A malformed pair or an unknown COS raises GenericError, whose message is returned to the
    // caller unchanged.
    Map<Cos, Long> cosLongMap;
    try
    {
      cosLongMap = normalizeCosLimits(
        resetCosLimitString,
        addCosLimitString,
        domain
      );
    }
    catch(GenericError genericError)
    {
      return logErrorAction_addInfo_thenReturn(context, logger, genericError, authAccount, fromIP, info, resp);
    }


    // Settings not given fall back to the domain's stored config, so the operation always gets a
    // full set. Example: a request with only accountLimit=50 yields create(domain, 50, stored
    // quota, stored COS limits).
    Operation upsertDomainOperation = mUpsertDomainOperationFactory.create(
      domain,
      accountLimit != null ? accountLimit : (int) mConfigProvider.getDomainConfig(domain).getDomainMaxAccounts(),
      domainAccountQuotaStr != null ? domainAccountQuota : mConfigProvider.getDomainConfig(domain).getMailDomainQuota(),
      cosLongMap,
      "SetDomainSettings",
      authAccount.getName()
    );
    // syncUninterruptibly blocks until the operation ends and ignores thread interrupts, so the
    // response is sent only after the upsert has finished.
    StatefulOperation statefulOperation = mOperationManager.queueOperation(upsertDomainOperation);
    Future<OperationExitStatus> exitStatusFuture = statefulOperation.getExitStatusFuture();

    OperationExitStatus operationExitStatus = exitStatusFuture.syncUninterruptibly().getNow();

    ZELog.admin.info("operationExitStatus: " + operationExitStatus);

    // Only Failed is treated as an error here, and every other exit status takes the success path.
    if(operationExitStatus.equals(OperationExitStatus.Failed))
    {
      return logErrorAction_addInfo_thenReturn(
        context,
        logger,
        new GenericError(
          upsertDomainOperation.getOperationInfo().getDescriptiveName() +
          "failed. Admin settings may be in an inconsistent state."
        ),
        authAccount,
        fromIP,
        info,
        resp
      );
    }

    // The response is filled before the cache flush, and a flush failure is only logged, so it
    // never changes the result.
    writeResultsToResponse(context, errors, authAccount, fromIP, info, domainStr, logger, resp);
    flushDomainCache(domain);
    return resp;
  }

  /**
   * Builds the full COS limit map the upsert will apply. Example with stored limits {gold:10,
   * silver:3}: reset absent and add "gold:5" gives {gold:15, silver:3}. Reset "emptyAll" with no
   * add gives an empty map. Reset "gold:2" with add "gold:3" gives {gold:5}.
   */
  private Map<Cos, Long> normalizeCosLimits(
    String resetCosLimitString,
    String addCosLimitString,
    Domain domain
  )
    throws GenericError
  {
    HashMap<Cos, Long> cosIntegerHashMap = new HashMap<Cos, Long>();

    if(resetCosLimitString == null)
    {
      // When no reset is given, the domain's stored COS limits are the starting point for any
      // additions.
      DomainCOSMaxAccounts
        domainCOSMaxAccounts =
        mConfigProvider.getDomainConfig(domain).getDomainCOSMaxAccounts();
      Set<String>
        cosIds =
        mConfigProvider.getDomainConfig(domain).getDomainCOSMaxAccounts()
                       .getAllCos();

      for (String cosId : cosIds)
      {
        Cos cos = ZEUtils.getCosByNameOrId(mProvisioning, cosId);
        // A stored COS id that no longer resolves aborts the whole request instead of being
        // skipped.
        if (cos == null)
          throw new GenericError("Cannot find cos with id '" + cosId + "'");
        cosIntegerHashMap.put(cos, domainCOSMaxAccounts.getMaxAccountPerCos(cosId));
      }
    }
    else if(!resetCosLimitString.equals("emptyAll"))
    {
      addToMap(resetCosLimitString, cosIntegerHashMap, Mode.Reset);
    }

    if(addCosLimitString != null && !addCosLimitString.equals("emptyAll"))
    {
      addToMap(addCosLimitString, cosIntegerHashMap, Mode.Add);
    }

    return cosIntegerHashMap;
  }

  /**
   * Parses a comma-separated list of "cosName:limit" pairs into the map. Each name may be a COS
   * name or id, because lookup is by name or id.
   */
  private void addToMap(String cosLimitsString, Map<Cos,Long> map, Mode mode) throws GenericError
  {
    String[] parts = cosLimitsString.split(",");
    for(String cosNameLimitPair : parts)
    {
      String[] data = cosNameLimitPair.split(":");
      // Both "gold" and "a:b:c" fail this check, and so does "gold:", because split drops the
      // trailing empty string.
      if(data.length != 2)
        throw new GenericError(
          "Invalid cos limit format: " + cosNameLimitPair +
          ". Must be in the form: 'cosName:limit' where limit is a number."
        );

      String cosName = data[0];
      String cosLimit = data[1];

      long limit;
      try
      {
        limit = Long.parseLong(cosLimit);
      }
      catch (NumberFormatException nfe)
      {
        throw new GenericError(
          "Invalid cos limit: " + cosLimit +
          ". Must be a number."
        );
      }

      Cos cos = ZEUtils.getCosByNameOrId(mProvisioning, cosName);

      if(cos == null)
        throw new GenericError(
          "Cannot find cos named '" + cosName + "'"
        );

      // A limit of zero or below passes parsing but is never put in the map, so "gold:0" leaves
      // any existing gold entry as it was.
      if(limit > 0)
      {
        Set<Cos> coses = map.keySet();

        boolean added = false;
        // Keys are compared by COS id, not by Cos object, so an entry resolved from a name matches
        // one resolved from an id.
        for (Cos co : coses)
        {
          if (co.getId().equals(cos.getId()))
          {
            if(mode == Mode.Reset)
            {
              // In Reset mode a COS named twice with positive limits, as in "gold:2,gold:3", fails
              // the whole request.
              throw new GenericError("Cos " + cos.getName() + " already in the list");
            }
            else
            {
              // The existing key is reused, so the map keeps a single entry per COS. Example: 10
              // stored plus "gold:5" gives 15.
              map.put(co, map.get(co) + limit);
              added = true;
              break;
            }
          }
        }

        if(!added)
        {
          map.put(cos, limit);
        }
      }
    }
  }

  /**
   * With no errors, this logs a successful admin action and sets an ok message. Otherwise it sets
   * ok=false, returns the errors as a JSON array and logs them in info as error1, error2, and so
   * on.
   */
  private void writeResultsToResponse(
    ZEPAPIContext context,
    List<String> errors,
    Account authAccount,
    String fromIP,
    Map<String, String> info,
    String domainStr,
    ZxAdminActivityLogger logger,
    ZEPAPIResponse resp
  )
  {
    if (errors.isEmpty())
    {
      // Admin logging depends on the module property, and the response is the same either way.
      if(mAdminProperties.isAdminLogEnabled())
      {
        ZxAdminAction action =
          new ZxAdminAction(authAccount.getName(),
                              "ZxSetDomainSettings",
                              true,
                              fromIP,
                              System.currentTimeMillis(),
                              info);

        logger.addAction(action);
      }

      resp.setOk();
      resp.setMessage("Settings for domain " + domainStr + " updated.");
    }
    else
    {
      resp.json().put("ok", false);
      JSONArray errorArray = new JSONArray(errors);
      for(String e : errors)
      {
        info.put("error" + (1+errors.indexOf(e)), e);
      }
      resp.json().put("error", new JSONObject().put("errors", errorArray));

      if(mAdminProperties.isAdminLogEnabled())
      {
        ZxAdminAction action =
          new ZxAdminAction(authAccount.getName(),
                              "ZxSetDomainSettings",
                              false,
                              fromIP,
                              System.currentTimeMillis(),
                              info);

        logger.addAction(action);
      }
    }

  }

  /**
   * Evicts the domain's cache entry by id, so that later reads load the updated settings. Any
   * exception is caught and logged, so a flush problem never fails a request whose update already
   * succeeded.
   */
  private void flushDomainCache(Domain domain)
  {
    try
    {
      String[] domains = new String[]{};
      domains = ZEArrayUtils.addToArray(domains, domain.getId());
      ZEUtils.flushEntriesFromCache(CacheEntryType.domain, domains, mProvisioning);
    }
    catch (Exception e2)
    {
      ZELog.admin.err("Domain flush cache exception: " + Utils.exceptionToString(e2));
    }
  }

  /**
   * Logs a failed admin action when admin logging is enabled, then returns the encoded error. The
   * reason is added to info only in that case, and the passed resp object is replaced rather than
   * filled.
   */
  private ZEPAPIResponse logErrorAction_addInfo_thenReturn(
    ZEPAPIContext context,
    ZxAdminActivityLogger logger,
    ZxError error,
    Account authAccount,
    String fromIP,
    Map<String, String> info,
    ZEPAPIResponse resp
  )
  {
    if(mAdminProperties.isAdminLogEnabled())
    {
      info.put("reason", error.getMessage());
      ZxAdminAction action =
        new ZxAdminAction(authAccount.getName(),
                            "ZxSetDomainSettings",
                            false,
                            fromIP,
                            System.currentTimeMillis(),
                            info);

      logger.addAction(action);
    }
    resp = encodeError(error);
    return resp;
  }

}
