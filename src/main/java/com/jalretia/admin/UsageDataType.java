/*
 * Names the two kinds of usage data. Lookup is by lowercase name only, so "users" matches and
 * "USERS" or null raises `InvalidValueForParameter`.
 */
package com.jalretia.admin;

import com.jalretia.lib.Error.InvalidValueForParameter;
import com.jalretia.lib.Error.ZxError;

import java.util.HashMap;
import java.util.Map;

public enum UsageDataType
{
	USERS("users"),
	DOMAINS("domains");

	private final String mName;
	public String getName(){ return mName; }

	UsageDataType(String name)
	{
		mName = name;
	}

	/**
	 * Filled once in the static block; the keys are the lowercased constant names, which match the
	 * mName values.
	 */
	private static final Map<String, UsageDataType> mByteToString = new HashMap<String, UsageDataType>(2);

	static {
		for(UsageDataType type: values()) {
			mByteToString.put(type.toString().toLowerCase(), type);
		}
	}

	public static UsageDataType fromString(String name)
		throws ZxError
	{
		UsageDataType dataType = mByteToString.get(name);
		if(dataType == null)
			throw new InvalidValueForParameter(name);

		return dataType;
	}
}
