/*
 * Sink for operation log entries, with one method per operation event type plus markers for the
 * Zimbra server starting and stopping.
 */
package com.jalretia.core.oplog;

public interface OperationLogWriter {

  public void writeOperationStarted(LogOperationInfo logOperationInfo);
  public void writeOperationFinished(LogOperationInfo logOperationInfo);
  public void writeOperationException(LogOperationInfo logOperationInfo, Throwable exception);
  public void writeOperationStopped(LogOperationInfo logOperationInfo);
  public void writeZimbraStarted();
  public void writeZimbraStopped();

}
