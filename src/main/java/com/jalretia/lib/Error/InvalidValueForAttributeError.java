/*
 * Error for a value rejected for an attribute. It keeps the attribute, value and message as fields
 * for callers, and also records them as the value, key and error details.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.provisioning.Attribute;

public class InvalidValueForAttributeError
	extends ZxError
{
	public Attribute getAttribute() {
		return mAttribute;
	}

	public String getValue() {
		return mValue;
	}

	public String getError() {
		return mError;
	}

	public InvalidValueForAttributeError( Attribute attribute, String value, String error )
	{
		super( ErrorCode.INVALID_VALUE_FOR_ATTRIBUTE );
		mAttribute = attribute;
		mValue = value;
		mError = error;
		setDetail("value", value);
		// The key detail is attribute.name(), so a null attribute throws NullPointerException
		// after the fields are already assigned.
		setDetail("key", attribute.name());
		setDetail("error", error);
	}

	private final Attribute mAttribute;
	private final String mValue;
	private final String mError;
}
