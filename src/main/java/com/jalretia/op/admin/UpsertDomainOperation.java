/*
 * Runs one domain-settings change as an operation: the injector supplies the settings editor and
 * stopper factory, and the factory passes the domain, account cap, per-mailbox quota,
 * per-class-of-service limits, origin and requester. The constructor builds the operation info
 * first and then creates a stopper keyed by that info's id. exec hands the four domain values to
 * DomainSettingsEditor.upsertDomain inside a frozen log context. exportParameters flattens the
 * same values, plus origin and requester, into a Container.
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
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Cos;
import org.openzal.zal.Domain;

public class UpsertDomainOperation extends BaseOperation
{
  private final OperationStopper      mOperationStopper;
  private final DomainSettingsEditor  mDomainSettingsEditor;
  private final Domain                mDomain;
  private final int                   mMaxAccounts;
  private final long                  mMaxQuotaPerMailbox;
  private final Map<Cos, Long>        mCosLimits;

  @Inject
  public UpsertDomainOperation(
      OperationStopperFactory operationStopperFactory,
      DomainSettingsEditor domainSettingsEditor,
      @Assisted Domain domain,
      @Assisted int maxAccounts,
      @Assisted long maxQuotaPerMailbox,
      @Assisted Map<Cos, Long> cosLimits,
      @Assisted("origin") String origin,
      @Assisted("requester") String requesterAddress
  )
  {
    // Each operation gets a fresh id here, in the admin module and the admin, account and domain
    // groups; the stopper created below is keyed by this id.
    super(
        new OperationInfo(
            new OperationId(),
            "DomainSetting",
            "Domain Setting Operation",
            ModuleName.ADMIN,
            true,
            false,
            Collections.emptySet(),
            origin,
            requesterAddress,
            new OperationGroupSet(
                OperationGroup.ADMIN,
                OperationGroup.ACCOUNT,
                OperationGroup.DOMAIN
            ),
            false,
            false
        )
    );
    mDomainSettingsEditor = domainSettingsEditor;
    mDomain = domain;
    mMaxAccounts = maxAccounts;
    mMaxQuotaPerMailbox = maxQuotaPerMailbox;
    mCosLimits = cosLimits;

    // Must run after super, because it reads the id of the operation info that super stored.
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
    // Only the domain id is exported, not the Domain object, so whoever reads these parameters
    // must look the domain up again.
    container.putString("domainId", mDomain.getId());
    container.putLong("maxAccounts", mMaxAccounts);
    container.putLong("maxQuotaPerMailbox", mMaxQuotaPerMailbox);
    // Cos keys are replaced by their id strings so the map fits in a nested container, e.g. {cosA
    // → 500} becomes {id of cosA → 500}; two keys with the same id collapse into one entry, and
    // the later one in iteration order wins.
    Map<String, Object> cosIdStringLimits = new HashMap<String, Object>();
    for (Map.Entry<Cos, Long> cosIntegerEntry : mCosLimits.entrySet()) {
      cosIdStringLimits.put(cosIntegerEntry.getKey().getId(), cosIntegerEntry.getValue());
    }
    container.putContainer("cosLimits", new ContainerImpl(cosIdStringLimits));
    return container;
  }

  @Override
  @NotNull
  public FeedbackProvider getFeedbackProvider()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  @NotNull
  public OperationStopper getOperationStopper()
  {
    return mOperationStopper;
  }

  @Override
  @NotNull
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  @NotNull
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    return null;
  }

  @Override
  public void exec() throws OperationBlockingError
  {
    // The context is opened and frozen with this operation before the edit, so log lines the
    // editor writes are tagged with it; the finally block closes it on success and on failure
    // alike.
    CurrentLogContext.begin().setOperation(this).freeze();
    try {
      mDomainSettingsEditor.upsertDomain(mDomain, mMaxAccounts, mMaxQuotaPerMailbox, mCosLimits);
    } catch (ZxError zxError) {
      zxError.printStackTrace();
      // A ZxError from the editor becomes a blocking error, so the operation fails instead of
      // completing.
      throw new OperationBlockingError(zxError);
    } finally {
      CurrentLogContext.end();
    }
  }
}
