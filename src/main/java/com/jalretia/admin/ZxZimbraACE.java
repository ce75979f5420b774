/*
 * Parses and builds ACE strings of the form "granteeId granteeType [modifier]rightName", where the
 * modifier is "+", "-", "*" or absent. Parsing splits on runs of spaces and building joins with
 * single spaces, so "u1  usr -x" reads back as "u1 usr -x". Only the four-argument constructor
 * checks the grantee type and the modifier.
 */
package com.jalretia.admin;

import com.jalretia.lib.Error.InvalidACEStringError;
import com.jalretia.lib.Error.InvalidGranteeTypeError;
import com.jalretia.lib.Error.InvalidRightModifierError;
import com.jalretia.lib.Error.ZxError;

public class ZxZimbraACE
{
    private final String mRightName;
    private final String mRightModifier;
    private final String mGranteeId;
    private final String mGranteeType;

    /**
     * @param aceString should be something like: <granteeId> <granteeType> <[modifier]rightName>
     * @throws com.jalretia.lib.Error.ZxError
     */
    public ZxZimbraACE(String aceString) throws ZxError
    {
        if (aceString == null)
        {
            // A null string throws NullPointerException, not a ZxError, so callers catching
            // ZxError won't catch it.
            throw new NullPointerException();
        }
        // separate the construction from individual pieces
        String[] parts = aceString.split("[ ]+");
        if (parts.length != 3)
        {
            throw new InvalidACEStringError(aceString);
        }
        //get the first character, which is the modifier, if any.
        String modifier = parts[2].substring(0, 1);
        String right;
        if (!isValidModifier(modifier))
        {
            modifier = "";
            // if there is no modifier, then simply use the third part as the
            // right name
            right = parts[2];
        }
        else
        {
            right = parts[2].substring(1);
        }
        mRightModifier = modifier;
        mRightName = right;
        mGranteeId = parts[0];
        mGranteeType = parts[1];
    }

    /**
     * Builds an ACE with no modifier.
     */
    public ZxZimbraACE(String granteeId, String granteeType, String rightName) throws ZxError
    {
        this(granteeId, granteeType, rightName, "");
    }

    public ZxZimbraACE(String granteeId, String granteeType, String rightName, String rightModifier) throws ZxError
    {
        // A null modifier is treated as none. The grantee type must be exactly "usr" and the
        // modifier must be "", "+", "-" or "*", or a ZxError subtype is thrown.
        if (rightModifier == null)
        {
            rightModifier = "";
        }
        if (!isValidGranteeType(granteeType))
        {
            throw new InvalidGranteeTypeError(granteeType);
        }
        if (!isValidModifier(rightModifier))
        {
            throw new InvalidRightModifierError(rightModifier);
        }
        mRightModifier = rightModifier;
        mRightName = rightName;
        mGranteeId = granteeId;
        mGranteeType = granteeType;
    }

    public String toString()
    {
        return buildACEString();
    }

    public String buildACEString()
    {
        return mGranteeId
                + " "
                + mGranteeType
                + " "
                + mRightModifier + mRightName;
    }

    public String getGranteeId()
    {
        return mGranteeId;
    }

    public String getGranteeType()
    {
        return mGranteeType;
    }


    public String getRightModifier()
    {
        return mRightModifier;
    }

    public String getRightName()
    {
        return mRightName;
    }


    /**
     * The empty string is accepted and means no modifier.
     */
    private static boolean isValidModifier(String modifier)
    {
        return modifier.equals("+") || modifier.equals("-")
                || modifier.equals("") || modifier.equals("*");
    }
    private static boolean isValidGranteeType(String granteeType)
    {
        // This check is case-sensitive, so "USR" is rejected here, though ZxUserACEs compares
        // grantee types case-insensitively.
        return granteeType.equals("usr");
    }

}
