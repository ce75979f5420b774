/*
 * Packet error for an invalid packet header, recording the header and the length as ints.
 */
package com.jalretia.lib.Error;

public class InvalidZEPacketHeaderError
	extends InvalidPacketError
{
	public InvalidZEPacketHeaderError( int header, int length )
	{
		super( ErrorCode.INVALID_ZE_PACKET_HEADER );
		setDetail("header", header);
		setDetail("length", length);
	}
}
