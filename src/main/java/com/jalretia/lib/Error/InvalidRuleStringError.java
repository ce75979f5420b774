/*
 * Error for an invalid rule string, recording the rule text and an error message.
 */
package com.jalretia.lib.Error;

public class InvalidRuleStringError
	extends ZxError
{
	public InvalidRuleStringError( String rule, String error )
	{
		super( ErrorCode.INVALID_RULE_STRING );
		setDetail("rule", rule);
		setDetail("error", error);
	}
}
