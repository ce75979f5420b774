/*
 * Ties the operation log into service start and stop. On start it reports operations left
 * unfinished in the log, then records a start marker. On stop it records a stop marker.
 */
package com.jalretia.core.oplog;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.switches.Service;

import java.util.Iterator;

@Singleton
public class OperationLogServiceImpl implements OperationLogService {

  private final OperationLogReader mOperationLogReader;
  private final OperationLogWriter mOperationLogWriter;
  private final UnfinishedOperationHandler mUnfinishedOperationHandler;

  @Inject
  public OperationLogServiceImpl(
      OperationLogReader operationLogReader,
      OperationLogWriter operationLogWriter,
      UnfinishedOperationHandler unfinishedOperationHandler
  ) {
    mOperationLogReader = operationLogReader;
    mOperationLogWriter = operationLogWriter;
    mUnfinishedOperationHandler = unfinishedOperationHandler;
  }

  @Override
  public void start() throws Service.ServiceStartException {
    // Unfinished operations are read before this run's start marker is written, so that marker is
    // not yet in the log when they are read.
    final Iterator<LogOperationInfo> operationInfoIterator = mOperationLogReader.createLastUnfinishedOperationIterator();
    mUnfinishedOperationHandler.handleUnfinishedOperations(operationInfoIterator);
    mOperationLogWriter.writeZimbraStarted();
  }

  @Override
  public void stop() {
    mOperationLogWriter.writeZimbraStopped();
  }
}
