/*
 * Removes the delegation of one account on one domain as a single admin operation. The factory
 * supplies the account, the domain, the origin and the requester. exec passes the account and
 * domain to the delegation editor inside a log context and wraps any ZxError as an
 * OperationBlockingError. exportParameters adds the account and domain ids to origin and
 * requester. No feedback or notification builder is offered.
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

public class RemoveDelegatedOperation extends BaseOperation
{
  private final OperationStopper            mOperationStopper;
  private final DelegationSettingsEditor    mDelegationSettingsEditor;
  private final Account                     mAccount;
  private final Domain                      mDomain;

  @Inject
  public RemoveDelegatedOperation(
    OperationStopperFactory      operationStopperFactory,
    DelegationSettingsEditor     delegationSettingsEditor,
    @Assisted Account            account,
    @Assisted Domain             domain,
    @Assisted("origin") String   origin,
    @Assisted("requester") String requesterAddress)
  {
    super(new OperationInfo(
      new OperationId(),
      "RemoveDelegationSetting",
      "Remove Delegation Setting Operation",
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
    mAccount = account;
    mDomain = domain;
    // Created after super so that it can use this operation's id.
    mOperationStopper = operationStopperFactory.createOperationStopper(getOperationInfo().getId());
    mDelegationSettingsEditor = delegationSettingsEditor;
  }

  @Override
  public @NotNull
  Container exportParameters() {
    Container container = new ContainerImpl();

    OperationInfo info = getOperationInfo();
    container.putString("origin",                       info.getOrigin());
    container.putString("requesterAddress",             info.getRequesterAddress());
    // Ids are exported rather than the objects, so the parameters stay plain strings.
    container.putString("accountId",                    mAccount.getId());
    container.putString("domainId",                     mDomain.getId());

    return container;
  }

  @Override
  public @NotNull
  FeedbackProvider getFeedbackProvider()
  {
    // Any call throws UnsupportedOperationException, because this operation reports no feedback.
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
    // The log context started here is closed in finally, whether the removal succeeds or throws.
    CurrentLogContext.begin()
        .setOperation(this)
        .freeze();
    try
    {
      // Everything the removal needs is fixed at construction, so exec takes no further input.
      mDelegationSettingsEditor.removeDelegated(mAccount, mDomain);
    }
    catch (ZxError zxError)
    {
      zxError.printStackTrace();
      throw new OperationBlockingError(zxError);
    }
    finally
    {
      CurrentLogContext.end();
    }
  }
}
