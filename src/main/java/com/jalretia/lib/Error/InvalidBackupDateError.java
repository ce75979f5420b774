/*
 * Blocking error tied to an operation, reporting a backup path under the id key along with the
 * rejected date string.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class InvalidBackupDateError
	extends OperationBlockingError
{
	public InvalidBackupDateError( ZEOperation op, String path, String date )
	{
		super( op, ErrorCode.INVALID_BACKUP_DATE );
		setDetail("id", path);
		setDetail("date", date);
	}
}
