/*
 * Error with the INVALID_VOLUME_TYPE code, constructible with or without a volume id string.
 */
package com.jalretia.lib.Error;

public class InvalidVolumeTypeError
	extends ZxError
{
	public InvalidVolumeTypeError()
	{
		super( ErrorCode.INVALID_VOLUME_TYPE );
	}
	
	public InvalidVolumeTypeError( String volumeID )
	{
		super( ErrorCode.INVALID_VOLUME_TYPE );
	}
}
