/*
 * Operation that asks DelegationSettingsEditor to upgrade admin settings from one version number
 * to another, inside the operation log context. Unlike the sibling operations, its origin is fixed
 * to the literal zimbra and only the requester and the two versions come from the factory. A
 * ZxError from the upgrade becomes an OperationBlockingError; the feedback provider and
 * notification builder factory throw UnsupportedOperationException.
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

public class UpgradeAdminOperation extends BaseOperation
{
  private final OperationStopper mOperationStopper;
  private final DelegationSettingsEditor mDelegationSettingsEditor;
  private final int  mFromVersion;
  private final int  mToVersion;


  @Inject
  public UpgradeAdminOperation(
      OperationStopperFactory operationStopperFactory,
      DelegationSettingsEditor delegationSettingsEditor,
      @Assisted("requester") String requesterAddress,
      @Assisted("fromVersion") int fromVersion,
      @Assisted("toVersion") int toVersion
  )
  {
    super(
        new OperationInfo(
            new OperationId(),
            "UpgradeAdmin",
            "Upgrade Admin Operation  from " + fromVersion + " to " + toVersion,
            ModuleName.ADMIN,
            true,
            false,
            Collections.<String>emptySet(),
            "zimbra",
            requesterAddress,
            new OperationGroupSet(OperationGroup.ADMIN, OperationGroup.ACCOUNT, OperationGroup.DOMAIN),
            false,
            false
        )
    );
    mOperationStopper = operationStopperFactory.createOperationStopper(getOperationInfo().getId());
    mDelegationSettingsEditor = delegationSettingsEditor;
    mFromVersion = fromVersion;
    mToVersion = toVersion;
  }

  @Override
  @NotNull
  public Container exportParameters()
  {
    Container container = new ContainerImpl();
    OperationInfo operationInfo = getOperationInfo();
    container.putString("origin", operationInfo.getOrigin());
    container.putString("requesterAddress", operationInfo.getRequesterAddress());
    // The int versions are widened to long because the container is written with putLong.
    container.putLong("fromVersion", mFromVersion);
    container.putLong("toVersion", mToVersion);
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
    // The log context is bound to this operation for the upgrade call and released in finally.
    CurrentLogContext.begin().setOperation(this).freeze();
    try
    {
      mDelegationSettingsEditor.upgradeAdmin(mFromVersion, mToVersion);
    }
    catch(ZxError zxError){
      // The wrapped error carries the ZxError as its cause; unlike ResetDomainOperation, nothing
      // is printed first.
      throw new OperationBlockingError(zxError);
    }

    finally
    {
      CurrentLogContext.end();
    }

  }
}
