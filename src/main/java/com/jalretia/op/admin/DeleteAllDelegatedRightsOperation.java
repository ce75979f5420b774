/*
 * Clears delegated administration across the whole installation as one admin operation. exec first
 * resets the settings of every domain that provisioning returns. It then walks every stored
 * DelegatedConfig, resolves its account and domain by id, and removes that delegation through the
 * delegation editor. The operation is built by its assisted-inject factory from an origin and a
 * requester, and exportParameters records just those two values. It offers no feedback provider or
 * notification builder.
 */
package com.jalretia.op.admin;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.admin.settings.DelegationSettingsEditor;
import com.jalretia.admin.settings.DomainSettingsEditor;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.provisioning.DelegatedConfig;
import com.jalretia.lib.provisioning.DelegatedConfigAccessor;
import com.jalretia.op.BaseOperation;
import com.jalretia.op.FeedbackProvider;
import com.jalretia.op.ModuleName;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.op.OperationId;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.OperationStopper;
import com.jalretia.op.backup.OperationStopperFactory;
import com.jalretia.op.notifications.NotificationBuilderFactory;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class DeleteAllDelegatedRightsOperation extends BaseOperation {

  private final OperationStopper            mOperationStopper;
  private final DelegationSettingsEditor    mDelegationSettingsEditor;
  private final DomainSettingsEditor        mDomainSettingsEditor;
  private final Provisioning                mProvisioning;
  private final DelegatedConfigAccessor     mDelegatedConfigAccessor;

  @Inject
  public DeleteAllDelegatedRightsOperation(
    OperationStopperFactory operationStopperFactory,
    DelegationSettingsEditor delegationSettingsEditor,
    DomainSettingsEditor domainSettingsEditor,
    @Assisted("origin") String origin,
    @Assisted("requester") String requesterAddress,
    Provisioning provisioning,
    DelegatedConfigAccessor delegatedConfigAccessor
    )
  {
    // Registered under the ADMIN, ACCOUNT and DOMAIN groups, with no additional notification
    // addresses.
    super(new OperationInfo(
        new OperationId(),
        "RemoveAllDelegatedRights",
        "Remove All Delegated Rights Operation",
        ModuleName.ADMIN,
        true,
        false,
        Collections.<String>emptySet(),
        origin,
        requesterAddress,
        new OperationGroupSet(
          OperationGroup.ADMIN,
          OperationGroup.ACCOUNT,
          OperationGroup.DOMAIN
        ),
        false,
        false
    ));
    // The stopper is created only after super has run, because it is keyed by the id carried in
    // the OperationInfo passed to super.
    mOperationStopper = operationStopperFactory.createOperationStopper(getOperationInfo().getId());
    mDelegationSettingsEditor = delegationSettingsEditor;
    mDomainSettingsEditor = domainSettingsEditor;
    mProvisioning = provisioning;
    mDelegatedConfigAccessor = delegatedConfigAccessor;
  }

  @Override
  public @NotNull
  Container exportParameters() {
    // Holds only origin and requesterAddress, the same two values the factory takes, since the
    // operation has no other input.
    Container container = new ContainerImpl();

    OperationInfo info = getOperationInfo();
    container.putString("origin",                       info.getOrigin());
    container.putString("requesterAddress",             info.getRequesterAddress());

    return container;
  }

  @Override
  public @NotNull
  FeedbackProvider getFeedbackProvider()
  {
    // This operation reports no feedback, so any call throws UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public @NotNull
  OperationStopper getOperationStopper()
  {
    return mOperationStopper;
  }

  @Override
  public @NotNull
  NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public @NotNull
  NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    return null;
  }

  @Override
  public void exec()
    throws OperationBlockingError
  {
    // Binds this operation to the log context for the whole of exec; the finally block ends it on
    // every path, including failures.
    CurrentLogContext.begin()
        .setOperation(this)
        .freeze();
    try
    {
      // Domain settings are reset before any delegation is removed. A ZxError in any step stops
      // the run and leaves the work already done in place.
      List<Domain> allDomains = mProvisioning.getAllDomains();
      for(Domain domain : allDomains)
      {
        mDomainSettingsEditor.resetDomain(domain);
      }

      // Each DelegatedConfig names one account and domain pair by id. Both ids are resolved
      // through the assert lookups before the delegation for that pair is removed.
      List<DelegatedConfig> allDelegatedConfig = mDelegatedConfigAccessor.getAllDelegConfig();
      for(DelegatedConfig delegatedConfig : allDelegatedConfig)
      {
        Account account = mProvisioning.assertAccountById(delegatedConfig.getAccountId());
        Domain domain   = mProvisioning.assertDomainById(delegatedConfig.getDomainId());
        mDelegationSettingsEditor.removeDelegated(account, domain);
      }
    }
    catch (ZxError zxError)
    {
      zxError.printStackTrace();
      // A ZxError from provisioning or the editors is rethrown wrapped as an
      // OperationBlockingError, the only checked error exec declares.
      throw new OperationBlockingError(zxError);
    }
    finally
    {
      CurrentLogContext.end();
    }
  }
}
