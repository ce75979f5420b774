/*
 * Adds, modifies or removes one account's delegated administration over one domain. handle checks
 * the admin version, reads the target names, flags, mode and optional quota, and refuses global
 * administrators before resolving the domain. getZEPAPIResponse then queues an upsert or remove
 * operation, waits for its exit status, flushes cached accounts and builds the reply.
 * handleErrorAndReturn is the shared failure exit: it records a failed action in the admin
 * activity log when logging is enabled and returns a GenericError.
 */
package com.jalretia.admin.papi;

import com.google.inject.Inject;
import com.jalretia.admin.ZxAdminAction;
import com.jalretia.admin.ZxAdminActivityLogger;
import com.jalretia.admin.properties.AdminProperties;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.DelegatedConfigAccessor;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationExitStatus;
import com.jalretia.op.OperationManager;
import com.jalretia.op.StatefulOperation;
import com.jalretia.op.admin.RemoveDelegatedOperationFactory;
import com.jalretia.op.admin.UpsertDelegatedOperationFactory;
import com.jalretia.utils.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.CacheEntryType;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

public class DoEditDelegationSettingsHandler extends ZEPAPIHandler
{
  private final OperationManager mOperationManager;
  private final Provisioning                           mProvisioning;
  private final AdminProperties                     mAdminProperties;
  private final ZxAdminActivityLogger                  mAdminActivityLogger;
  private final UpsertDelegatedOperationFactory       mUpsertDelegatedOperationFactory;
  private final RemoveDelegatedOperationFactory       mRemoveDelegatedOperationFactory;
  private final DelegatedConfigAccessor               mDelegatedConfigAccessor;
  private final GlobalConfig mGlobalConfig;

  /**
   * The mode request parameter must match one of these constant names exactly, because handle
   * resolves it with Mode.valueOf.
   */
  public enum Mode
  {
    ZxDoAddDelegationSettings,
    ZxDoModifyDelegationSettings,
    ZxDoRemoveDelegationSettings

  }

  @Inject
  public DoEditDelegationSettingsHandler(
    ConfigProvider configProvider,
    OperationManager operationManager,
    Provisioning provisioning,
    AdminProperties adminProperties,
    ZxAdminActivityLogger adminActivityLogger,
    UpsertDelegatedOperationFactory upsertDelegatedOperationFactory,
    RemoveDelegatedOperationFactory removeDelegatedOperationFactory,
    DelegatedConfigAccessor delegatedConfigAccessor
  )
  {
    mGlobalConfig = configProvider.getGlobalConfig();
    mOperationManager = operationManager;
    mProvisioning = provisioning;
    mAdminProperties = adminProperties;
    mAdminActivityLogger = adminActivityLogger;
    mUpsertDelegatedOperationFactory = upsertDelegatedOperationFactory;
    mRemoveDelegatedOperationFactory = removeDelegatedOperationFactory;
    mDelegatedConfigAccessor = delegatedConfigAccessor;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException
  {
    int adminVersion = mGlobalConfig.getAdminVersion();
    // An admin version of 0 or below means migration has not run, so nothing is read or changed.
    if ( adminVersion < 1 )
    {
      return encodeError(new GenericError("Action not allowed, is necessary to perform the migration"));
    }

    // Holds the details for the admin activity log; later steps add quota, reason and error
    // entries to it.
    Map<String, String> info = new HashMap<>();

    String accountName = context.getParameter("account");
    String domainName  = context.getParameter("domain");
    boolean viewMail   = context.getBoolean("viewMail", false);
    boolean canEditFeatures   = context.getBoolean("editFeatures", false);
    // valueOf throws IllegalArgumentException for a name that matches no constant, and
    // NullPointerException for a null value. This happens before any logging, so such a request
    // leaves no activity-log entry.
    Mode mode          = Mode.valueOf(context.getParameter("mode"));
    // Defaults to an empty string and is used only in the logged actions.
    String fromIP      = context.getParameter("requestIp", "");
    Account authAccount  = context.getAuthAccount();

    info.put("targetAccount", accountName);
    info.put("targetDomain",  domainName);

    // -1 stands for "no quota given" and is passed unchanged to the upsert factory.
    long quota = -1;
    String quotaStr = context.getParameter("adminQuota", null);
    if (quotaStr != null)
    {
      info.put("quota", quotaStr);
      try
      {
        // A parse failure returns through handleErrorAndReturn with the error's text, and the raw
        // quota string is already in info for the log.
        quota = TextUtils.stringSizeToBytes(quotaStr);
      } catch (ZxError e)
      {
        return handleErrorAndReturn(info, authAccount, mode.toString(), fromIP, e.toString());
      }
    }

    Account account;
    Domain domain;

    account = mProvisioning.assertAccountByName(accountName);
    // Global administrators are rejected before the domain is looked up, so for them the domain
    // name is never checked.
    if (account.isIsAdminAccount())
    {
      return handleErrorAndReturn(info, authAccount, mode.toString(), fromIP, "Account " + account.getName() + " is a global administrator. No action performed.");
    }

    domain = mProvisioning.assertDomainByName(domainName);

    // getZEPAPIResponse logs the action on every path, so it is not logged again here.
    return getZEPAPIResponse( info, viewMail, canEditFeatures, mode, fromIP, authAccount, quota, account, domain );
  }

  /**
   * Blocks until the queued operation finishes. Any exception raised inside the switch, including
   * the default case's RuntimeException, is caught, its stack trace is logged, and a provisioning
   * error response is returned. The account cache is flushed only when the switch completes
   * without returning.
   */
  private ZEPAPIResponse getZEPAPIResponse( Map<String, String> info, boolean viewMail, boolean canEditFeatures, Mode mode, String fromIP, Account authAccount, long zimbraDomainAdminMaxMailQuota, Account account, Domain domain )
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    List<String> errors = new ArrayList<String>();

    try
    {
      switch( mode )
      {
        case ZxDoAddDelegationSettings:
        // Add and modify fall through to the same upsert operation, which receives the view-mail
        // and edit-features flags and the quota.
        case ZxDoModifyDelegationSettings:

          Operation upsertDelegatedOperation = mUpsertDelegatedOperationFactory.create(
            account,
            domain,
            viewMail,
            canEditFeatures,
            zimbraDomainAdminMaxMailQuota,
            "DoEditDelegationSettings",
            authAccount.getName()
          );

          StatefulOperation statefulOperation = mOperationManager.queueOperation(upsertDelegatedOperation);

          io.netty.util.concurrent.Future<OperationExitStatus> exitStatusFuture = statefulOperation.getExitStatusFuture();

          // Blocks the request thread without reacting to interrupts. A failed future rethrows its
          // cause, which the catch below turns into a provisioning error.
          OperationExitStatus operationExitStatus = exitStatusFuture.syncUninterruptibly().getNow();
          ZELog.admin.info("operationExitStatus: " + operationExitStatus );

          if (operationExitStatus.equals(OperationExitStatus.Failed))
          {
            ZEPAPIResponse response =
            handleErrorAndReturn(
                info,
                authAccount,
                mode.toString(),
                fromIP,
                upsertDelegatedOperation.getOperationInfo().getDescriptiveName() + "failed. Admin settings may be in an inconsistent state."
            );
            return response;
          }

          break;
        case ZxDoRemoveDelegationSettings:
          // Removal is queued only when the account is currently a delegated admin of this domain;
          // otherwise an error is returned and nothing is changed.
          if( mDelegatedConfigAccessor.accountIsDelegAdminOfDomain(account.getId(), domain.getId()) )
          {
            Operation removeDelegatedOperation = mRemoveDelegatedOperationFactory.create(account, domain, "DoEditDelegationSettings", authAccount.getName());
            // Reuses the variables declared in the upsert case, since all cases of a switch share
            // one scope.
            statefulOperation = mOperationManager.queueOperation(removeDelegatedOperation);

            exitStatusFuture = statefulOperation.getExitStatusFuture();

            operationExitStatus = exitStatusFuture.syncUninterruptibly().getNow();
            ZELog.admin.info("operationExitStatus: " + operationExitStatus );

            if (operationExitStatus.equals(OperationExitStatus.Failed))
            {
              return
              handleErrorAndReturn(
                 info,
                 authAccount,
                 mode.toString(),
                 fromIP,
                 removeDelegatedOperation.getOperationInfo().getDescriptiveName() + "failed. Admin settings may be in an inconsistent state."
              );
            }
            // Leaves the switch so the cache flush and success handling below run.
            break;
          }
          else
          {
            return handleErrorAndReturn(info, authAccount, mode.toString(), fromIP, "Account " + account.getName() + " does not have privileges on domain " + domain.getName() + ". No action performed.");
          }

        // Reached only if Mode gains a constant that the cases above do not handle.
        default:
          throw new RuntimeException(mode.toString());
      }
    }
    catch( Exception e )
    {
      // This reason is written here whether or not admin logging is enabled; handleErrorAndReturn
      // writes the same value again when logging is on.
      info.put("reason", "Provisioning error");
      ZELog.admin.info(Utils.exceptionToString(e));
      return handleErrorAndReturn(info, authAccount, mode.toString(), fromIP, "Provisioning error. Admin settings may be in an inconsistent state.");
    }

    // result status
    ZEUtils.flushEntriesFromCache(CacheEntryType.account, null, mProvisioning);

    // With no collected errors, a successful action is logged (when enabled) and the ok message is
    // set.
    if ( errors.isEmpty() )
    {
      if (mAdminProperties.isAdminLogEnabled())
      {
        ZxAdminAction action = new ZxAdminAction(authAccount.getName(), mode.toString(), true, fromIP, System.currentTimeMillis(), info);
        mAdminActivityLogger.addAction(action);
      }

      resp.json().put("message", "Delegation rights updated correctly");
      resp.setOk();
    }
    else
    {
      JSONArray errorArray = new JSONArray();

      for (String e : errors)
      {
        // Each message is logged under error1, error2 and so on, numbered by its indexOf position
        // plus one, and is also returned in a JSON array under error.
        info.put("error" + (1 + errors.indexOf(e)), e);
        errorArray.put(e);
      }

      resp.setOk(false)
              .json()
              .put("error", errorArray);
    }

    return resp;
  }

  /**
   * The logged reason is always set to "Provisioning error"; the specific errorMessage appears
   * only in the returned error, not in info.
   */
  private ZEPAPIResponse handleErrorAndReturn(Map<String, String> info, Account authAccount, String mode, String fromIP, String errorMessage)
  {
    if (mAdminProperties.isAdminLogEnabled())
    {
      info.put("reason", "Provisioning error");
      ZxAdminAction action = new ZxAdminAction(authAccount.getName(), mode, false, fromIP, System.currentTimeMillis(), info);
      mAdminActivityLogger.addAction(action);
    }
    return encodeError(new GenericError(errorMessage));
  }

  /**
   * Returns true, so this handler declares that it needs the module enabled.
   */
  @Override
  public boolean needsModuleEnabled()
  {
    return true;
  }
}
