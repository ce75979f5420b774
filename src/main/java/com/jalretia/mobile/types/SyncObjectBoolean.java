/*
 * Parses an element's text as a strict boolean and keeps it for getValue.
 */
package com.jalretia.mobile.types;

import com.jalretia.lib.Error.InvalidSyncObjectError;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;

/**
 * A boolean element: "1" or "true" is true, "0" or "false" is false.
 */
public class SyncObjectBoolean implements SyncObject
{
    private static final long serialVersionUID = 1L;

    /**
     * Null until populate succeeds.
     */
    private Boolean mValue;

    public SyncObjectBoolean()
    {
    }

    @Override
    public QName xPathSearchType()
    {
        return XPathConstants.STRING;
    }

    @Override
    public Object getValue()
    {
        return mValue;
    }

    @Override
    public SyncObject populate(Node nodeValue, String stringValue) throws InvalidSyncObjectError
    {
        // Null text becomes empty and so throws; surrounding spaces are trimmed, so " TRUE " gives
        // true while "yes" or "2" throws.
        String value = stringValue == null ? "" : stringValue.trim();
        if( value.equals("1") || value.equalsIgnoreCase("true") )
        {
            mValue = true;
        }
        else if( value.equals("0") || value.equalsIgnoreCase("false") )
        {
            mValue = false;
        }
        else
        {
            throw new InvalidSyncObjectError();
        }
        // Returns itself so the caller can chain or store the filled object.
        return this;
    }
}
