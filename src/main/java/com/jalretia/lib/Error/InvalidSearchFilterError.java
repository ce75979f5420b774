/*
 * Error for an invalid search filter, kept under the filter key.
 */
package com.jalretia.lib.Error;

public class InvalidSearchFilterError
	extends ZxError
{
	public InvalidSearchFilterError( String filter )
	{
		super( ErrorCode.INVALID_SEARCH_FILTER );
		setDetail("filter", filter);
	}
}
