/*
 * Turns each lifecycle callback of a StatefulOperation into a LogOperationInfo snapshot tagged
 * with the event type. It passes the snapshot to the matching OperationLogWriter method, and
 * exceptions also forward the throwable.
 */
package com.jalretia.core.oplog;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.StatefulOperation;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class OperationLogImpl implements OperationLog {

  private final OperationLogWriter mOperationLogWriter;

  @Inject
  public OperationLogImpl(
      OperationLogWriter operationLogWriter
      ) {
    mOperationLogWriter = operationLogWriter;
  }

  /**
   * Flattens exported parameters to strings and stores null values as empty strings, so {count=3,
   * note=null} becomes {count="3", note=""}. A fresh map is built on every call, so each snapshot
   * owns its parameters. The start time is the operation's own, whatever the event type.
   */
  private LogOperationInfo extractInfo(StatefulOperation operation, LogOperationInfo.EventType eventType) {
    Map<String, String> parameters = new HashMap<String, String>(32);
    for(Map.Entry<String, Object> entry : operation.exportParameters()) {
      String value = "";
      if(entry.getValue() != null) {
        value = entry.getValue().toString();
      }
      parameters.put(entry.getKey(), value);
    }

    OperationInfo operationInfo = operation.getOperationInfo();

    return new LogOperationInfo(
        operationInfo.getId(),
        operationInfo.getModuleName().toString(),
        operationInfo.getName(),
        operationInfo.getDescriptiveName(),
        operationInfo.getRequesterAddress(),
        parameters,
        operation.getStartedTime(),
        eventType
    );

  }

  @Override
  public void operationStarted(StatefulOperation operation) {
    mOperationLogWriter.writeOperationStarted(extractInfo(operation, LogOperationInfo.EventType.Started));
  }

  @Override
  public void operationCompleted(StatefulOperation operation) {
    mOperationLogWriter.writeOperationFinished(extractInfo(operation, LogOperationInfo.EventType.Finished));
  }

  @Override
  public void operationException(StatefulOperation operation, Throwable exception) {
    mOperationLogWriter.writeOperationException(extractInfo(operation, LogOperationInfo.EventType.Exception), exception);
  }

  @Override
  public void operationStopped(StatefulOperation operation) {
    mOperationLogWriter.writeOperationStopped(extractInfo(operation, LogOperationInfo.EventType.Stopped));
  }
}
