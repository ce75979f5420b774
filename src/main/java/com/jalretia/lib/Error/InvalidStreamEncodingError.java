/*
 * Packet error for an unsupported stream encoding, recording the raw encoding byte.
 */
package com.jalretia.lib.Error;

public class InvalidStreamEncodingError
	extends InvalidPacketError
{
	public InvalidStreamEncodingError( byte encoding )
	{
		super( ErrorCode.INVALID_STREAM_ENCODING );
		setDetail("encoding", encoding);
	}
}
