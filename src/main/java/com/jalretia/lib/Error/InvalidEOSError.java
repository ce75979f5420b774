/*
 * Packet error for an invalid EOS value, which is stored as hexadecimal text.
 */
package com.jalretia.lib.Error;

public class InvalidEOSError
	extends InvalidPacketError
{
	public InvalidEOSError( int packet )
	{
		super( ErrorCode.INVALID_EOS );
		// Integer.toHexString treats the int as unsigned, so 255 becomes "ff" and -1 becomes
		// "ffffffff".
		setDetail("packet", Integer.toHexString( packet ));
	}
}
