/*
 * Resets a domain's admin settings. handle checks that the global admin version is at least 1,
 * authenticates the caller and resolves the domain. It then queues the reset operation, blocks
 * until it finishes and reports success or failure. Whatever the outcome, it afterwards flushes
 * the domain from the provisioning cache; a flush error is only logged and does not change the
 * response.
 */
package com.jalretia.admin.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.AuthenticationError;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.NoSuchDomainError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEArrayUtils;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationExitStatus;
import com.jalretia.op.OperationManager;
import com.jalretia.op.StatefulOperation;
import com.jalretia.op.admin.ResetDomainOperationFactory;

import io.netty.util.concurrent.Future;

import org.openzal.zal.Account;
import org.openzal.zal.CacheEntryType;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

public class ResetDomainSettingsHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;
  private final ResetDomainOperationFactory mResetDomainOperationFactory;
  private final OperationManager       mOperationManager;
  private final GlobalConfig           mGlobalConfig;


  @Inject
  public ResetDomainSettingsHandler(
      Provisioning provisioning,
      ConfigProvider configProvider,
      ResetDomainOperationFactory resetDomainOperationFactory,
      OperationManager operationManager
  )
  {
    mGlobalConfig = configProvider.getGlobalConfig();
    mProvisioning = provisioning;
    mResetDomainOperationFactory = resetDomainOperationFactory;
    mOperationManager = operationManager;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    int adminVersion = this.mGlobalConfig.getAdminVersion();
    // The version check comes before authentication and parameter parsing, so below version 1
    // every caller gets this error.
    if (adminVersion < 1){
      return encodeError( new GenericError("Action not allowed, is necessary to perform the migration"));
    }
    ZEPAPIResponse resp = new ZEPAPIResponse();
    String domainStr = context.getParameter("domain");
    Account authAccount = context.getAuthAccount();

    if (authAccount == null) {
      return encodeError(new AuthenticationError());
    }

    // The "domain" parameter may be either a name or an id.
    Domain domain = ZEUtils.getDomainByNameOrId(mProvisioning, domainStr);
    if (domain == null)
    {
      return encodeError(new NoSuchDomainError(domain));
    }

    Operation resetDomainOperation = mResetDomainOperationFactory.create(domain, "ResetDomainSetting", authAccount.getName());
    StatefulOperation statefulOperation = mOperationManager.queueOperation(resetDomainOperation);

    Future<OperationExitStatus> exitStatusFuture = statefulOperation.getExitStatusFuture() ;
    // syncUninterruptibly waits on the request thread and keeps waiting if that thread is
    // interrupted, so the request takes as long as the operation runs.
    OperationExitStatus operationExitStatus = exitStatusFuture.syncUninterruptibly().getNow();

    ZELog.admin.info("operationExitStatus: " + operationExitStatus);

    // Only Failed counts as failure; any other exit status gets the success message.
    if(operationExitStatus.equals(OperationExitStatus.Failed)) // fail
    {
      resp = encodeError(new GenericError( resetDomainOperation.getOperationInfo().getDescriptiveName() + "failed. Admin settings may be in an inconsistent state."));
    }
    else // success
    {
      resp.setOk().setMessage("Settings for domain " + domainStr + " reset.");
    }

    try {
      String[] domains = new String[0];
      // Builds a one-element array holding the domain id, the form the cache flush call takes.
      domains = ZEArrayUtils.addToArray(domains, domain.getId());
      // Runs after either outcome, in line with the failure message's warning that settings may be
      // left inconsistent.
      ZEUtils.flushEntriesFromCache(CacheEntryType.domain, domains, mProvisioning);
    } catch (Exception e) {
      ZELog.admin.err("Domain flush cache exception: " + Utils.exceptionToString( e ) );
    }
    return resp;
  }
}
