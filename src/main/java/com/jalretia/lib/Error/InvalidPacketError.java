/*
 * Common base for packet errors; the subclasses here pass their own code and add their details.
 */
package com.jalretia.lib.Error;

public class InvalidPacketError
	extends ZxError
{
	public InvalidPacketError( ErrorCode code )
	{
		super( code );
	}
}
