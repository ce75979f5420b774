/*
 * Collects the error messages MSV reports while reading into one string and passes entity lookups
 * to the schema loader, so a caller can read mErrorMsg once parsing ends.
 */
package com.jalretia.newchat.xmpp.xml;

import com.sun.msv.reader.util.IgnoreController;

import org.xml.sax.InputSource;
import org.xml.sax.Locator;

public class ParsingController extends IgnoreController {
    private final SchemaProvider.SchemaLoader mSchemaLoader;
    public String     mErrorMsg = "";

    public ParsingController( SchemaProvider.SchemaLoader schemaLoader )
    {
        mSchemaLoader = schemaLoader;
    }

    @Override
    public void     error( Locator[] locs,
                          String _errorMsg,
                          Exception nestedException )
    {
        // The first message is stored as is and later ones are appended after "; ", so "a" then
        // "b" gives "a; b".
        if( mErrorMsg.isEmpty() ) {
            mErrorMsg = _errorMsg;
        }
        else {
            mErrorMsg += "; " + _errorMsg;
        }
    }

    @Override
    public InputSource  resolveEntity( String publicId,
                                       String systemId )
    {
        return mSchemaLoader.resolveEntity(publicId, systemId);
    }
}
