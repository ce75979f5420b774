/*
 * Property-value error for an invalid backup path, recorded as the path detail.
 */
package com.jalretia.lib.Error;

public class InvalidBackupPath
	extends InvalidValueForPropertyError
{
	public InvalidBackupPath( String path )
	{
		super( ErrorCode.INVALID_BACKUP_PATH );
		setDetail("path", path);
	}
}
