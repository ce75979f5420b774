/*
 * Error for an invalid blob path, passed as the path detail.
 */
package com.jalretia.lib.Error;

public class InvalidBlobPathError
	extends ZxError
{
	public InvalidBlobPathError( String path )
	{
		super( ErrorCode.INVALID_BLOB_PATH );
		setDetail("path", path);
	}
}
