/*
 * Operation that creates or updates one account's delegated admin settings on one domain through
 * DelegationSettingsEditor.upsertDelegated. All delegation values arrive through the assisted
 * factory and are held in final fields, so exec only forwards them; exportParameters records the
 * same values with account and domain reduced to their ids. A ZxError becomes an
 * OperationBlockingError, and asking for feedback or the notification builder factory throws
 * UnsupportedOperationException.
 */
package com.jalretia.op.admin;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.admin.settings.DelegationSettingsEditor;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.SeverityLevel;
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

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Account;
import org.openzal.zal.Domain;

public class UpsertDelegatedOperation extends BaseOperation
{

  private final OperationStopper         mOperationStopper;
  private final Domain mDomain;
  private final boolean mViewMail;
  private final boolean mCanEditFeatures;
  /**
   * Maximum mail quota for the domain admin, passed through unchanged as the last upsertDelegated
   * argument.
   */
  private final long mZimbraDomainAdminMaxMailQuota;
  private final DelegationSettingsEditor mDelegationSettingsEditor;
  private final Account mAccount;

  @Inject
  public UpsertDelegatedOperation(
      OperationStopperFactory operationStopperFactory,
      DelegationSettingsEditor delegationSettingsEditor,
      @Assisted Account account,
      @Assisted Domain domain,
      @Assisted("viewMail") boolean viewMail,
      @Assisted("canEditFeatures") boolean canEditFeatures,
      @Assisted long zimbraDomainAdminMaxMailQuota,
      @Assisted("origin") String origin,
      @Assisted("requester") String requesterAddress
  )
  {
    super(
        new OperationInfo(
            new OperationId(),
            "EditDelegationSetting",
            "Edit Delegation Setting Operation",
            ModuleName.ADMIN,
            true,
            false,
            Collections.<String>emptySet(),
            origin,
            requesterAddress,
            new OperationGroupSet(OperationGroup.ADMIN, OperationGroup.ACCOUNT, OperationGroup.DOMAIN),
            false,
            false
        )
    );
    mDomain = domain;
    mViewMail = viewMail;
    mCanEditFeatures = canEditFeatures;
    mZimbraDomainAdminMaxMailQuota = zimbraDomainAdminMaxMailQuota;
    mDelegationSettingsEditor = delegationSettingsEditor;
    mAccount = account;
    // Bound to the id of the OperationInfo built by super.
    mOperationStopper = operationStopperFactory.createOperationStopper(getOperationInfo().getId());
  }

  @Override
  @NotNull
  public Container exportParameters()
  {
    Container container = new ContainerImpl();
    OperationInfo operationInfo = getOperationInfo();
    container.putString("origin", operationInfo.getOrigin());
    container.putString("requesterAddress", operationInfo.getRequesterAddress());
    // Account and domain are exported by id, and the quota under the key
    // zimbraDomainAdminMaxMailQuota.
    container.putString("accountId", mAccount.getId());
    container.putString("domainId", mDomain.getId());
    container.putBoolean("canEditFeatures", mCanEditFeatures);
    container.putBoolean("viewMail", mViewMail);
    container.putLong("zimbraDomainAdminMaxMailQuota", mZimbraDomainAdminMaxMailQuota);
    return container;
  }

  @NotNull
  @Override
  public FeedbackProvider getFeedbackProvider()
  {
    throw new UnsupportedOperationException();
  }

  @NotNull
  @Override
  public OperationStopper getOperationStopper()
  {
    return mOperationStopper;
  }

  @NotNull
  @Override
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel)
  {
    throw new UnsupportedOperationException();
  }

  @NotNull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    return null;
  }

  /**
   * Throws OperationBlockingError In case of error
   * Implements the actual action of this operation
   */
  @Override
  public void exec() throws OperationBlockingError
  {
    // Ties the log context to this operation; finally releases it whether or not the upsert fails.
    CurrentLogContext.begin().setOperation(this).freeze();
    try
    {
      // Argument order is account, domain, view-mail flag, edit-features flag, quota; swapping the
      // two booleans would still compile and go unnoticed.
      mDelegationSettingsEditor.upsertDelegated(mAccount, mDomain, mViewMail, mCanEditFeatures, mZimbraDomainAdminMaxMailQuota);
    }
    catch (ZxError zxError)
    {
      // The original ZxError is kept as the cause of the blocking error.
      throw new OperationBlockingError(zxError);
    }
    finally
    {
      CurrentLogContext.end();
    }

  }
}
