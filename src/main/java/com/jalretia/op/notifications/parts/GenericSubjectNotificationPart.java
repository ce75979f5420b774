/*
 * Builds the subject line as "<module commercial name> Notification, <descriptive name>", with no
 * trailing newline. The severity argument is ignored.
 */
package com.jalretia.op.notifications.parts;

import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.OperationInfo;

public class GenericSubjectNotificationPart implements SubjectNotificationPart
{

  private final OperationInfo mOperationInfo;

  public GenericSubjectNotificationPart(OperationInfo operationInfo)
  {
    mOperationInfo = operationInfo;
  }

  @Override
  public void appendText(StringBuilder sb, SeverityLevel maxSeverity)
  {
    sb.append(mOperationInfo.getModuleName().getCommercialName()).append(" Notification, ")
      .append(mOperationInfo.getDescriptiveName());
  }
}
