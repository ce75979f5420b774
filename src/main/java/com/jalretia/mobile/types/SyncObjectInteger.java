/*
 * Parses an element's trimmed text as a decimal int for getValue.
 */
package com.jalretia.mobile.types;

import com.jalretia.lib.Error.InvalidSyncObjectError;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;

/**
 * An integer element.
 */
public class SyncObjectInteger implements SyncObject
{
    private static final long serialVersionUID = 1L;

    /**
     * Null until populate succeeds.
     */
    private Integer mValue;

    public SyncObjectInteger()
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
        try
        {
            // Null text (NullPointerException) and non-numeric or out-of-range text
            // (NumberFormatException) both land in the catch, so " 42 " gives 42 while "4.2"
            // throws.
            mValue = Integer.valueOf(stringValue.trim());
        }
        catch( RuntimeException ex )
        {
            throw new InvalidSyncObjectError();
        }
        return this;
    }
}
