/*
 * Operation that runs DomainSettingsEditor.resetDomain on a single domain chosen at creation,
 * inside the operation log context. The domain, origin and requester come from the assisted
 * factory; exportParameters records them, with the domain reduced to its id, and a ZxError from
 * the reset becomes an OperationBlockingError. Feedback and notification factories are not
 * provided: asking for them throws UnsupportedOperationException.
 */
package com.jalretia.op.admin;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.admin.settings.DomainSettingsEditor;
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
import org.openzal.zal.Domain;

public class ResetDomainOperation extends BaseOperation
{

  private final OperationStopper         mOperationStopper;
  private final DomainSettingsEditor mDomainSettingsEditor;
  private final Domain               mDomain;

  /**
   * Only the stopper factory and the settings editor are injected; the domain and the two strings
   * are supplied by ResetDomainOperationFactory.create.
   */
  @Inject
  public ResetDomainOperation(
      OperationStopperFactory operationStopperFactory,
      DomainSettingsEditor domainSettingsEditor,
      @Assisted Domain domain,
      @Assisted("origin") String origin,
      @Assisted("requester") String requesterAddress
  )
  {
    super(
        new OperationInfo(
            new OperationId(),
            "ResetDomainSetting",
            "Reset Domain Setting Operation",
            ModuleName.ADMIN,
            true,
            false,
            Collections.<String>emptySet(),
            origin,
            requesterAddress,
            new OperationGroupSet(OperationGroup.ADMIN, OperationGroup.DOMAIN),
            false,
            false
        )
    );
    mDomain = domain;
    // Bound to the id of the OperationInfo that super created.
    mOperationStopper = operationStopperFactory.createOperationStopper(getOperationInfo().getId());
    mDomainSettingsEditor = domainSettingsEditor;
  }

  @Override
  @NotNull
  public Container exportParameters()
  {
    Container container = new ContainerImpl();
    OperationInfo operationInfo = getOperationInfo();
    container.putString("origin", operationInfo.getOrigin());
    container.putString("requesterAddress", operationInfo.getRequesterAddress());
    // The domain is exported by id only, beside origin and requester.
    container.putString("domainId", mDomain.getId());
    return container;
  }

  @NotNull
  @Override
  public FeedbackProvider getFeedbackProvider()
  {
    // Callers of this operation must not ask for a feedback provider; this call always throws.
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
    throw new UnsupportedOperationException();
  }

  /**
   * Throws OperationBlockingError In case of error
   * Implements the actual action of this operation
   */
  @Override
  public void exec() throws OperationBlockingError
  {
    // Ties the log context to this operation; the finally block releases it on success and on
    // failure.
    CurrentLogContext.begin().setOperation(this).freeze();
    try
    {
      mDomainSettingsEditor.resetDomain(mDomain);
    }
    catch (ZxError zxError)
    {
      // The stack trace goes to standard error and the error is rethrown wrapped, so the operation
      // still fails.
      zxError.printStackTrace();
      throw new OperationBlockingError(zxError);
    }
    finally
    {
      CurrentLogContext.end();
    }
  }
}
