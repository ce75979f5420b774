/*
 * Invalid-command error whose code defaults to INVALID_COMMAND but can be chosen by the caller;
 * both forms record the command.
 */
package com.jalretia.lib.Error;

public class InvalidCommandError
	extends ZxError
{
	public InvalidCommandError( String command )
	{
		super( ErrorCode.INVALID_COMMAND );
		setDetail("command", command);
	}

	public InvalidCommandError( ErrorCode code, String command )
	{
		super( code );
		setDetail("command", command);
	}
}
