/*
 * Brings the stored admin version up to ADMIN_LAST_VERSION once the Hazelcast instance is set;
 * start only registers this object as the listener, and instanceSetted does the work. At version 0
 * it scans all accounts and stamps the version only if none is a delegated admin. At version 1 it
 * queues an upgrade operation, blocks until that ends, and stamps the version only on success. Any
 * other stored version is left untouched.
 */
package com.jalretia.admin.services;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.lib.hazelcast.HazelcastInstanceSettedListener;
import com.jalretia.lib.hazelcast.HazelcastServiceAccessor;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.lib.switches.Service;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationExitStatus;
import com.jalretia.op.OperationManager;
import com.jalretia.op.StatefulOperation;
import com.jalretia.op.admin.UpgradeAdminOperationFactory;

import io.netty.util.concurrent.Future;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.SimpleVisitor;
import org.openzal.zal.Utils;

public class HazelcastMigrationService implements HazelcastInstanceSettedListener, Service
{

  private UpgradeAdminOperationFactory mUpgradeAdminOperationFactory;
  private GlobalConfig mGlobalConfig;
  private HazelcastServiceAccessor mHazelcastServiceAccessor;
  private Provisioning mProvisioning;
  private OperationManager             mOperationManager;

  /**
   * Target passed to the upgrade factory and the value written to the global config once migration
   * succeeds.
   */
  static public final int ADMIN_LAST_VERSION = 2;

  @Inject
  public HazelcastMigrationService(ConfigProvider configProvider,
                                   OperationManager operationManager,
                                   UpgradeAdminOperationFactory upgradeAdminOperationFactory,
                                   HazelcastServiceAccessor hazelcastServiceAccessor,
                                   Provisioning provisioning)
  {
    mGlobalConfig = configProvider.getGlobalConfig();
    mUpgradeAdminOperationFactory = upgradeAdminOperationFactory;
    mHazelcastServiceAccessor = hazelcastServiceAccessor;
    mProvisioning = provisioning;
    mOperationManager = operationManager;
  }

  /**
   * Records whether any visited account is a delegated admin; the flag only goes from false to
   * true, so later accounts cannot clear it.
   */
  class CheckDelegatedAccountVisitor implements SimpleVisitor<Account>
  {
    private boolean hasDelegatedAdminAccounts = false;

    @Override
    public void visit(Account account)
    {
      if (account.isIsDelegatedAdminAccount()) {
        hasDelegatedAdminAccounts = true;
      }
    }
  }

  @Override
  public void instanceSetted()
  {
    int adminVersion = mGlobalConfig.getAdminVersion();
    // At version 0 with no delegated admins, the version is set straight to 2 without queueing an
    // upgrade. If one exists, nothing happens and the version stays 0.
    if (adminVersion == 0) {
      CheckDelegatedAccountVisitor checkDelegatedAccountVisitor = new CheckDelegatedAccountVisitor();
      // Walks every account and does not stop at the first match.
      mProvisioning.visitAllAccounts(checkDelegatedAccountVisitor);
      if (!checkDelegatedAccountVisitor.hasDelegatedAdminAccounts) {
        try {
          mGlobalConfig.setAdminVersion(ADMIN_LAST_VERSION);
        }catch(InvalidValueForAttributeError invalidValueForAttributeError) {
          ZELog.admin.info("Unable to set adminVersion");
        }
      }
    } else if (adminVersion == 1) {
      Operation upgradeAdminOperation = mUpgradeAdminOperationFactory.create("HazelcastMigrationService", adminVersion, ADMIN_LAST_VERSION);
      StatefulOperation statefulOperation = null;
      try {
        statefulOperation = mOperationManager.queueOperation(upgradeAdminOperation);
      } catch (UnableToQueueOperationError unableToQueueOperationError) {
        ZELog.admin.info("Unable to queue upgradeAdminOperation from " + adminVersion + " to " + ADMIN_LAST_VERSION);
        ZELog.admin.err(Utils.exceptionToString(unableToQueueOperationError));
        // Returning leaves the version at 1, so the upgrade is queued again the next time the
        // instance is set.
        return;
      }

      Future<OperationExitStatus> exitStatusFuture = statefulOperation.getExitStatusFuture();
      // syncUninterruptibly blocks this listener thread until the operation completes, ignoring
      // interrupts, and rethrows if the future failed; getNow then reads the finished result.
      OperationExitStatus operationExitStatus =  exitStatusFuture.syncUninterruptibly().getNow();
      ZELog.admin.info("operationExitStatus: " + operationExitStatus);
      // Failed only logs and keeps version 1. A status other than Failed or Successful is logged
      // above and otherwise ignored.
      if (operationExitStatus.equals(OperationExitStatus.Failed)) {
        ZELog.admin.info("upgradeAdminOperation failed");
      } else if (operationExitStatus.equals(OperationExitStatus.Successful)) {
        ZELog.admin.info("upgradeAdminOperation from " + adminVersion + " to " + ADMIN_LAST_VERSION + " done. Try to set adminVersion...");
        try {
          // The version is written only after a successful upgrade, so an interrupted upgrade
          // leaves version 1 and is retried later.
          mGlobalConfig.setAdminVersion(ADMIN_LAST_VERSION);
          ZELog.admin.info("AdminVersion from " + adminVersion + " to " + ADMIN_LAST_VERSION + " ok");
        }catch(InvalidValueForAttributeError invalidValueForAttributeError) {
          ZELog.admin.info("Unable to set adminVersion from " + adminVersion + " to " + ADMIN_LAST_VERSION);
          ZELog.admin.err(Utils.exceptionToString(invalidValueForAttributeError));
        }
      }
    }
  }

  @Override
  public void start() throws ServiceStartException
  {
    mHazelcastServiceAccessor.addHazelcastInstanceSettedListener(this);
  }

  @Override
  public void stop()
  {
  }
}
