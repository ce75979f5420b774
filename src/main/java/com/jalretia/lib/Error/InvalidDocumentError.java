/*
 * Invalid-document error built from either a raw string or a DOM Document; the Document form
 * delegates using its toString() text.
 */
package com.jalretia.lib.Error;

import org.w3c.dom.Document;

public class InvalidDocumentError
	extends ZxError
{
	public InvalidDocumentError( String document )
	{
		super( ErrorCode.INVALID_DOCUMENT );
		setDetail("document", document);
	}

	public InvalidDocumentError( Document xmlDoc )
	{
		this( xmlDoc.toString() );
	}
}
