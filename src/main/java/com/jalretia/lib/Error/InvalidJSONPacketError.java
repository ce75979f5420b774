/*
 * Packet error with the INVALID_JSON code and no details.
 */
package com.jalretia.lib.Error;

public class InvalidJSONPacketError
	extends InvalidPacketError
{
	public InvalidJSONPacketError()
	{
		super( ErrorCode.INVALID_JSON );
	}
}
