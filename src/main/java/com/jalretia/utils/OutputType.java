/*
 * Lists the supported output formats and parses their lowercase names back into enum values.
 */
package com.jalretia.utils;

import com.jalretia.lib.Error.InvalidValueForParameter;
import com.jalretia.lib.Error.ZxError;

import java.util.HashMap;
import java.util.Map;

public enum OutputType
{
    JSON("json"),
    CSV("csv");

    private static final Map<String, OutputType> mByteToString;

    private final String mName;

    static
    {
        // The lookup map is keyed by toString().toLowerCase(), which is mName, so the keys are
        // "json" and "csv".
        mByteToString = new HashMap<String, OutputType>(2);
        for (OutputType type : OutputType.values())
        {
            mByteToString.put(type.toString().toLowerCase(), type);
        }
    }

    private OutputType(final String name)
    {
        mName = name;
    }

    @Override
    public String toString()
    {
        return mName;
    }

    public static OutputType fromString(final String value) throws ZxError
    {
        // The match is case-sensitive: "csv" gives CSV, while "CSV" or a null value finds nothing
        // and throws InvalidValueForParameter.
        OutputType type = mByteToString.get(value);

        if (type == null)  throw new InvalidValueForParameter("Invalid output type: " + value);

        return type;
    }
}
