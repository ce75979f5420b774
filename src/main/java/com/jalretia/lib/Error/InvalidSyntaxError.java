/*
 * Base for syntax errors; subclasses provide the specific code.
 */
package com.jalretia.lib.Error;

public class InvalidSyntaxError
	extends ZxError
{
	public InvalidSyntaxError( ErrorCode code )
	{
		super( code );
	}
}
