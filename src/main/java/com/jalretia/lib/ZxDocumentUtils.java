/*
 * Static helpers over the ZAL API. createParsedDocument builds a ParsedDocument from a stream and
 * its metadata, and uploadDocumentToMailbox stores it in a mailbox folder.
 */
package com.jalretia.lib;

import java.io.IOException;
import java.io.InputStream;

import org.openzal.zal.Document;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.ParsedDocument;
import org.openzal.zal.exceptions.ZimbraException;

public class ZxDocumentUtils
{
  static public ParsedDocument createParsedDocument(InputStream in, String filename, String ctype, long createdDate, String creator, String description)
      throws IOException, ZimbraException
  {
    return new ParsedDocument(in, filename, ctype, createdDate, creator, description);
  }

  static public Document uploadDocumentToMailbox(Mailbox mailbox, OperationContext octxt, int folderId, ParsedDocument pd, int flags)
      throws IOException, ZimbraException
  {
    // A fixed byte value is passed together with the caller's flags.
    return mailbox.createDocument(octxt, folderId, pd, (byte)8, flags);
  }
}
