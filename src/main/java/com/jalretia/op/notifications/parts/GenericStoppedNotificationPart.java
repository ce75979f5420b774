/*
 * Writes the stop-of-operation body block: the descriptive name with "Stopped.", the operation id
 * and the current host. It carries no log path and does not read the severity argument.
 */
package com.jalretia.op.notifications.parts;

import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.OperationInfo;

public class GenericStoppedNotificationPart implements BodyNotificationPart
{

  private final OperationInfo mOperationInfo;

  public GenericStoppedNotificationPart(OperationInfo operationInfo)
  {
    mOperationInfo = operationInfo;
  }

  @Override
  public void appendText(StringBuilder sb, SeverityLevel maxSeverity)
  {
    sb.append("Operation ").append(mOperationInfo.getDescriptiveName()).append(" Stopped.\n\n")
      .append("Operation Id: ").append(mOperationInfo.getId().toString()).append("\n")
      .append("Operation Host: ").append(ZEConfig.getCurrentServer()).append("\n");
  }
}
