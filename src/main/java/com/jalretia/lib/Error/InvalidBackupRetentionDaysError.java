/*
 * Property-value error for retention days with no details; its severity is raised to ERROR after
 * the base constructor runs.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.log.SeverityLevel;

public class InvalidBackupRetentionDaysError
	extends InvalidValueForPropertyError
{
	public InvalidBackupRetentionDaysError()
	{
		super( ErrorCode.INVALID_BACKUP_RETENTION_DAYS );
		setSeverity( SeverityLevel.ERROR );
	}
}
