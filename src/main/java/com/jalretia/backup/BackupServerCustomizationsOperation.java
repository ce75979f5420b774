/*
 * Builds an archive of the server customizations and then runs a cleaner, as one backup operation.
 * The constructor wraps the caller's notification addresses, origin and requester in an
 * OperationInfo, and creates a stopper keyed by that info's id. exec builds the archive, hands its
 * path to the notification builder factory, and then cleans. A failure in either step is logged
 * and rethrown as OperationBlockingError, which skips any later step. exportParameters writes out
 * the same three caller inputs.
 */
package com.jalretia.backup;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.op.BaseOperation;
import com.jalretia.op.FeedbackBuilder;
import com.jalretia.op.FeedbackProvider;
import com.jalretia.op.FeedbackProviderImpl;
import com.jalretia.op.GenericOperationStopper;
import com.jalretia.op.ModuleName;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.op.OperationId;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.OperationStopper;
import com.jalretia.op.notifications.NotificationBuilderFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Utils;

public class BackupServerCustomizationsOperation extends BaseOperation
{
  /**
   * Archive names are PREFIX, then a timestamp, then SUFFIX. CustomizationRetentionEnforcer uses
   * both constants to pick out archive files and strips the prefix before parsing the date.
   */
  public static final String PREFIX = "customizations_";
  public static final String SUFFIX = ".tar.gz";

  private final ServerCustomizationsArchive           mServerCustomizationsArchive;
  private final ServerCustomizationsCleaner           mServerCustomizationsCleaner;
  private final OperationStopper                      mOperationStopper;
  private final BackupServerCustomizationsNotificationBuilderFactory mNotificationBuilderFactory;
  /**
   * CustomizationRetentionEnforcer parses only the first eight characters of this pattern, the
   * day, month and year part, from archive names.
   */
  private static final String DATE_FORMAT = "dd_MM_yy#HH_mm_ss";
  public static final DateFormat sDateFormat = new SimpleDateFormat(DATE_FORMAT);

  public BackupServerCustomizationsOperation(
      ServerCustomizationsArchive serverCustomizationsArchive,
      ServerCustomizationsCleaner serverCustomizationsCleaner,
      Set<String> additionalNotificationAddresses,
      String origin,
      String requesterAddress
  )
  {
    super(new OperationInfo(
        new OperationId(),
        "DoBackupServerCustomizations",
        "Backup Server Customizations",
        ModuleName.BACKUP,
        true,
        true,
        additionalNotificationAddresses,
        origin,
        requesterAddress,
        new OperationGroupSet(OperationGroup.BACKUP),
        true,
        false));
    mServerCustomizationsArchive = serverCustomizationsArchive;
    mServerCustomizationsCleaner = serverCustomizationsCleaner;
    // getOperationInfo() works here because super has already stored the info, so the stopper is
    // tied to this operation's freshly generated id.
    mOperationStopper = new GenericOperationStopper(getOperationInfo().getId());
    mNotificationBuilderFactory = new BackupServerCustomizationsNotificationBuilderFactory(this);
  }

  @Override
  @NotNull
  public Container exportParameters()
  {
    Container container = new ContainerImpl();
    OperationInfo operationInfo = getOperationInfo();
    container.putListString("additionalNotificationAddresses",operationInfo.getAdditionalNotificationAddresses());
    container.putString("origin", operationInfo.getOrigin());
    container.putString("requesterAddress", operationInfo.getRequesterAddress());
    return container;
  }

  @Override
  @NotNull
  public FeedbackProvider getFeedbackProvider()
  {
    // Each call returns a new provider whose builder always yields a new empty container.
    return new FeedbackProviderImpl(
      new FeedbackBuilder(){
        @Override
        public Container buildFeedback()
        {
          return new ContainerImpl();
        }
      });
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
    // The same factory instance is returned for every severity level and for feedback, so the
    // archive path set in exec reaches all of them.
    return mNotificationBuilderFactory;
  }

  @Override
  @NotNull
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean sendSensitiveData)
  {
    return mNotificationBuilderFactory;
  }

  @Override
  public void exec()
    throws OperationBlockingError
  {
    // The log context is frozen with this operation before any work, and finally ends it even on
    // failure.
    CurrentLogContext.begin()
            .setOperation(this)
            .freeze();
    try
    {
      AbsolutePath customizationsPath = mServerCustomizationsArchive.build();
      // The path is stored before cleaning so notifications can name the new archive. clean runs
      // only if build returned normally.
      mNotificationBuilderFactory.setServerCustomizationsArchive(customizationsPath);
      mServerCustomizationsCleaner.clean();
    }
    catch (Exception e)
    {
      ZELog.backup.crit(Utils.exceptionToString(e));
      throw new OperationBlockingError(e);
    }
    finally
    {
      CurrentLogContext.end();
    }
  }
}
