/*
 * Coherency-check failure for a backup file, exposing its path through a getter and as the path
 * detail.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.vfs.AbsolutePath;

public class InvalidBackupFileError
	extends CoherencyCheckException
{
	public AbsolutePath getPath() {
		return mPath;
	}

	public InvalidBackupFileError( AbsolutePath path )
	{
		super( ErrorCode.INVALID_BACKUP_FILE );
		// path.toString() runs before mPath is set, so a null path throws NullPointerException and
		// nothing is stored.
		setDetail("path", path.toString());
		mPath = path;
	}

	private final AbsolutePath mPath;
}
