/*
 * Reloads a Zal extension from a directory, but only after the running operations have been
 * stopped. reload first checks that the controller can control the extension and that the path is
 * an absolute directory. It then pauses the operation manager, asks each operation to stop or
 * remove itself, and polls once a second, up to sOperationsTimeout times, for operations still
 * STARTED or STOPPING. If any remain, it logs them and throws; otherwise it passes the directory
 * and a weak reference to this class's loader to the controller. The manager is resumed only when
 * the reload did not succeed.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Error.BetaUpdateModeNotEnabled;
import com.jalretia.lib.Error.UnableToStopAllOperations;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.OperationManager;
import com.jalretia.op.OperationState;
import com.jalretia.op.StatefulOperation;
import com.jalretia.op.Visitor;
import com.jalretia.utils.PackageVendor;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.openzal.zal.extension.ZalExtensionController;

/**
 * General Zal dependent class
 * Knows about how manage safe extension reloading/updating
 */
public class JalretiaReloader
{
  private final ZalExtensionController mZalExtensionController;
  private final OperationManager mOperationManager;
  private final PackageVendor mPackageVendor;

  @Inject
  public JalretiaReloader(ZalExtensionController zalExtensionController, OperationManager operationManager, PackageVendor packageVendor)
  {
    mZalExtensionController = zalExtensionController;
    mOperationManager = operationManager;
    mPackageVendor = packageVendor;
  }

  /**
   *
   * @param extensionDirectory
   * @throws ZxError  which units potentially throw
   *                             {@link com.jalretia.lib.Error.UnableToStopAllOperations} - if it can't stop all running operations in
   *                                                                        {@code sOperationsTimeout} seconds
   *                             {@link com.jalretia.lib.Error.BetaUpdateModeNotEnabled} - if BetaUpgrade isn't enabled
   */
  public void reload(File extensionDirectory)
    throws ZxError
  {
    // Checked before pausing, so nothing is paused or stopped when the controller cannot perform
    // the reload.
    if(!mZalExtensionController.canControlExtension())
    {
      throw new BetaUpdateModeNotEnabled();
    }

    // isDirectory is also false for a path that does not exist, so a missing directory fails here
    // too.
    if(!extensionDirectory.isAbsolute() || !extensionDirectory.isDirectory())
    {
      throw new RuntimeException("Invalid path: " + extensionDirectory.getAbsolutePath() +
                                 ", it isn't an absolute, readable directory path");
    }

    // Becomes true only after the controller's reload returns, so every earlier exit (timeout,
    // IOException, any runtime failure) makes the finally block resume the manager.
    boolean extensionSuccessfullyReloaded = false;
    mOperationManager.pause();
    try
    {
      shutdownAllOperations();
      int counter;
      // The sleep comes before each check, so the loop always waits at least one second; with a
      // limit of 20 the wait is about 20 seconds at most.
      for(counter = 0; counter<sOperationsTimeout; counter++)
      {
        sleepOneSecond();

        if(!hasRunningOperations())
        {
          break;
        }
      }

      //timeout elapsed
      if (counter == sOperationsTimeout)
      {
        // counter reaches sOperationsTimeout only when no check broke the loop, e.g. operations
        // were still running at the 20th check; an early break leaves counter below 20.
        String runningOperations = textRunningOperations();
        ZELog.core.warn(mPackageVendor.getCommercialName() + " start failed: Unable to stop all running operations:\n" + runningOperations);
        throw new UnableToStopAllOperations(runningOperations);
      }

      try
      {
        // The loader is passed inside a WeakReference, which by itself does not keep the loader
        // reachable.
        mZalExtensionController.reload(extensionDirectory, new WeakReference<ClassLoader>(getClass().getClassLoader()));
        extensionSuccessfullyReloaded = true;
      }
      catch(IOException e)
      {
        // Rethrown unchecked; the flag is still false, so the manager is resumed.
        throw new RuntimeException(e);
      }
    }
    finally
    {
      if(!extensionSuccessfullyReloaded)
      {
        // After a successful reload the manager is deliberately left paused.
        mOperationManager.resume();
      }
    }
  }

  /**
   * Builds one line per STARTED or STOPPING operation as module/name | id=..., using the same
   * state test as hasRunningOperations, so the report lists what blocked the stop; returns an
   * empty string if none match.
   */
  private String textRunningOperations(){
    final StringBuffer sb = new StringBuffer(1024);
    mOperationManager.visitOperations(new Visitor<StatefulOperation>()
    {
      @Override
      public void visit(StatefulOperation operation)
      {
        OperationState state = operation.getOperationState();
        if(OperationState.STARTED.equals(state) || OperationState.STOPPING.equals(state))
        {
          sb.append(operation.getOperationInfo().getModuleName()).append('/').append(operation.getOperationInfo().getDescriptiveName())
                  .append(" | id=").append(operation.getOperationInfo().getId())
                  .append('\n');
        }
      }
    });
    return sb.toString();
  }

  private boolean hasRunningOperations()
  {
    // Serves as a mutable holder the anonymous visitor can set, since captured locals must be
    // effectively final.
    final AtomicBoolean result = new AtomicBoolean(false);
    mOperationManager.visitOperations(new Visitor<StatefulOperation>()
    {
      @Override
      public void visit(StatefulOperation operation)
      {
        OperationState state = operation.getOperationState();
        if(OperationState.STARTED.equals(state) || OperationState.STOPPING.equals(state))
        {
          result.set(true);
        }
      }
    });
    return result.get();
  }

  @VisibleForTesting
  protected void sleepOneSecond(){
    // An interruption is swallowed, which clears the thread's interrupt flag and lets the polling
    // loop go on.
    try{ Thread.sleep(1000);}catch(InterruptedException e){};
  }

  private void shutdownAllOperations()
  {
    mOperationManager.getAllOperations();
    mOperationManager.visitOperations(new Visitor<StatefulOperation>()
    {
      @Override
      public void visit(StatefulOperation operation)
      {
        // Called on every operation whatever its state; reload then waits for them to leave
        // STARTED and STOPPING.
        operation.stopOrRemove();
      }
    });
  }

  /**
   * Number of one-second polls reload makes before it gives up.
   */
  private static final int sOperationsTimeout = 20;
}
