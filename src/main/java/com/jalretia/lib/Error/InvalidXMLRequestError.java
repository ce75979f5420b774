/*
 * Error with no details, raised for an invalid XML request.
 */
package com.jalretia.lib.Error;

public class InvalidXMLRequestError
	extends ZxError
{
	public InvalidXMLRequestError()
	{
		super( ErrorCode.INVALID_XML_REQUEST );
	}
}
