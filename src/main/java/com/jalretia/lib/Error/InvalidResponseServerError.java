/*
 * Error for an invalid server response, naming the server.
 */
package com.jalretia.lib.Error;

public class InvalidResponseServerError
	extends ZxError
{
	public InvalidResponseServerError( String server )
	{
		super( ErrorCode.INVALID_RESPONSE_SERVER );
		setDetail("server", server);
	}
}
