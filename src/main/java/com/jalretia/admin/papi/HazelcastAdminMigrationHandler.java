/*
 * Starts the admin migration operation from the admin API and returns at once with the operation's
 * id and the current server. handle refuses when the global admin version is already 1 or more,
 * unless "force" is set. It then creates the operation and hands the queueing to the
 * ActivityManager as a background task. When the operation finishes successfully, a listener on
 * its exit-status future sets the global admin version to 2. A failure to queue is logged and sent
 * to the ReportManager, and this response reflects neither outcome.
 */
package com.jalretia.admin.papi;

import com.google.inject.Inject;
import com.jalretia.core.ReportManager;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.lib.report.GenericReportBuilder;
import com.jalretia.op.ModuleName;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationExitStatus;
import com.jalretia.op.OperationManager;
import com.jalretia.op.StatefulOperation;
import com.jalretia.op.admin.HazelcastAdminMigrationOperationFactory;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import org.openzal.zal.Account;
import org.openzal.zal.Utils;

public class HazelcastAdminMigrationHandler extends ZEPAPIHandler
{
  private OperationManager mOperationManager;
  private HazelcastAdminMigrationOperationFactory mHazelcastAdminMigrationOperationFactory;
  private GlobalConfig mGlobalConfig;
  private final ActivityManager mActivityManager;
  private ReportManager                mReportManager;
  private GenericReportBuilder         mGenericReportBuilder;

  @Inject
  public HazelcastAdminMigrationHandler(
    ReportManager reportManager,
    OperationManager operationManager,
    ConfigProvider configProvider,
    GenericReportBuilder genericReportBuilder,
    HazelcastAdminMigrationOperationFactory hazelcastAdminMigrationOperationFactory,
    ActivityManager activityManager)
  {
    mReportManager = reportManager;
    mOperationManager = operationManager;
    mHazelcastAdminMigrationOperationFactory = hazelcastAdminMigrationOperationFactory;
    mGlobalConfig = configProvider.getGlobalConfig();
    mActivityManager = activityManager;
    mGenericReportBuilder = genericReportBuilder;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    final ZEPAPIResponse zepapiResponse = new ZEPAPIResponse();
    Account authAccount = context.getAuthAccount();
    boolean force = context.getBoolean("force", false);
    int adminVersion = mGlobalConfig.getAdminVersion();
    // Any admin version of 1 or more blocks a rerun unless force is true;
    // ResetDomainSettingsHandler allows resets only from version 1 onward.
    if (adminVersion >= 1 && force == false){
      return encodeError(new GenericError("Migration has already been made"));
    }
    // The operation is created outside the background task so that its id can go into the response
    // before queueing has happened.
    final Operation hazelcastAdminMigrationOperation = mHazelcastAdminMigrationOperationFactory.create("Hazelcast Admin Migration", authAccount.getName());
    // Queueing runs later through the activity manager, so the response below neither waits for it
    // nor shows whether it worked.
    mActivityManager.addActivity(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          StatefulOperation statefulOperation = mOperationManager.queueOperation(hazelcastAdminMigrationOperation);
          Future<OperationExitStatus> exitStatusFuture = statefulOperation.getExitStatusFuture();
          // Only a Successful exit raises the version; any other status leaves the version
          // unchanged, so an unforced rerun stays possible if the version was below 1.
          exitStatusFuture.addListener(new GenericFutureListener<Future<? super OperationExitStatus>>()
          {
            @Override
            public void operationComplete(Future<? super OperationExitStatus> future) throws Exception
            {
              if (future.getNow().equals(OperationExitStatus.Successful))
              {
                mGlobalConfig.setAdminVersion(2);
              }
            }
          });
        }
        catch ( UnableToQueueOperationError unableToQueueOperationError)
        {
          // The response has already been built by the time this runs, so queueing errors can only
          // go to the log and to the report manager.
          ZELog.admin.warn(Utils.exceptionToString(unableToQueueOperationError));
          mReportManager.doReport(mGenericReportBuilder.createReport(unableToQueueOperationError, ModuleName.ADMIN));
        }
      }
    });
    zepapiResponse.setResponse(new JSONObject()
            .put("operationId", hazelcastAdminMigrationOperation.getOperationInfo().getId().toString())
            .put("server", ZEConfig.getCurrentServer())
    );
    zepapiResponse.setOk();
    return zepapiResponse;
  }
}
