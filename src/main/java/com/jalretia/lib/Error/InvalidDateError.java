/*
 * Syntax error for an invalid date, recording the offending arguments and any explanatory details.
 */
package com.jalretia.lib.Error;

public class InvalidDateError
	extends InvalidSyntaxError
{
	public InvalidDateError( String args, String details )
	{
		super( ErrorCode.INVALID_DATE );
		setDetail("args", args);
		setDetail("details", details);
	}
	
	public InvalidDateError( String args )
	{
		// Passes an empty string for details, so both keys are set by either constructor.
		this( args, "" );
	}
}
