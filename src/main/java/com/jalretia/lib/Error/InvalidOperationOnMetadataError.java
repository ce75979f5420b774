/*
 * Operation-blocking error built without an operation; the path detail is always set, and it is
 * empty when no path is given.
 */
package com.jalretia.lib.Error;

public class InvalidOperationOnMetadataError
	extends OperationBlockingError
{
	public InvalidOperationOnMetadataError( String path )
	{
		super( ErrorCode.INVALID_OPERATION_ON_METADATA );
		setDetail("path", path);
	}

	public InvalidOperationOnMetadataError()
	{
		super( ErrorCode.INVALID_OPERATION_ON_METADATA );
		setDetail("path", "");
	}
}
