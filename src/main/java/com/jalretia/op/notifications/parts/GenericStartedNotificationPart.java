/*
 * Writes the start-of-operation body block: the operation's descriptive name, its id and the
 * current host. When the operation has a dedicated log, it also writes that log's path. The
 * severity argument is not used.
 */
package com.jalretia.op.notifications.parts;

import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.op.OperationInfo;

public class GenericStartedNotificationPart implements BodyNotificationPart
{

  private final OperationInfo mOperationInfo;

  public GenericStartedNotificationPart(OperationInfo operationInfo)
  {
    mOperationInfo = operationInfo;
  }

  @Override
  public void appendText(StringBuilder sb, SeverityLevel maxSeverity)
  {
    sb.append("Operation ").append(mOperationInfo.getDescriptiveName()).append(" Started.\n\n")
      .append("Operation Id: ").append(mOperationInfo.getId().toString()).append("\n")
      .append("Operation Host: ").append(ZEConfig.getCurrentServer()).append("\n");

    // Operations without their own log get no path line, so the block ends after the host line.
    if (mOperationInfo.hasDedicatedLog())
    {
      sb.append("Operation Log path: ")
        .append(ZELogWriterOperation.getLogPath(mOperationInfo))
        .append("\n");
    }
  }
}
