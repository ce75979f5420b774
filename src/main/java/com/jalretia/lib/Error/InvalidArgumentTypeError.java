/*
 * Syntax error for an argument of the wrong type, recording both the argument and the expected
 * type as details.
 */
package com.jalretia.lib.Error;

public class InvalidArgumentTypeError
	extends InvalidSyntaxError
{
	public InvalidArgumentTypeError( String argument, String type )
	{
		super( ErrorCode.INVALID_ARGUMENT_TYPE );
		setDetail( "argument", argument );
		setDetail( "type", type );
	}
}
