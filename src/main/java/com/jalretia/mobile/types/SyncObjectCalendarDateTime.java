/*
 * Parses an element's UTC date-time text into epoch milliseconds through MobileDateUtils.
 */
package com.jalretia.mobile.types;

import com.jalretia.lib.Error.InvalidSyncObjectError;
import com.jalretia.mobile.v2.as.types.MobileDateUtils;

import java.text.ParseException;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;

/**
 * A UTC date-time element ("20100320T224000Z" or "2010-03-20T22:40:00.000Z"), kept as
 * milliseconds since the epoch.
 */
public class SyncObjectCalendarDateTime implements SyncObject
{
    private static final long serialVersionUID = 1L;

    /**
     * Null until a parse succeeds; a failed parse leaves any earlier value in place, because the
     * assignment never runs.
     */
    private Long mValue;

    public SyncObjectCalendarDateTime()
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
        // MobileDateUtils.parseUTCDate does the format handling; its ParseException becomes
        // InvalidSyncObjectError, the error every SyncObject uses for bad text.
        try
        {
            mValue = MobileDateUtils.parseUTCDate(stringValue);
        }
        catch( ParseException ex )
        {
            throw new InvalidSyncObjectError();
        }
        return this;
    }
}
