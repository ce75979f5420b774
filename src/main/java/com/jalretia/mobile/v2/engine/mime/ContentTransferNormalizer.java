/*
 * Rewrites a part's Content-Transfer-Encoding header, written in any case and with loose
 * spellings, to a standard token. A missing or empty header is left alone.
 */
package com.jalretia.mobile.v2.engine.mime;

import javax.mail.MessagingException;
import javax.mail.Part;

public class ContentTransferNormalizer
{
    public void normalizeContentTransfer( Part part) throws MessagingException
    {
      String[] headers = part.getHeader("Content-Transfer-Encoding");
      String contentTransferEncoding = "";
      if(headers != null && headers.length!=0) {
        contentTransferEncoding = headers[0];
      }
      if(contentTransferEncoding==null || contentTransferEncoding.isEmpty())
        return;

      contentTransferEncoding = contentTransferEncoding.toLowerCase();
      // Checks run in order and the first match wins: any mention of uuencode first, then exact
      // 7bit and 8bit spellings, then substring tests for base64 and quoted-printable.
      if (contentTransferEncoding.contains("uuencode"))
      {
        part.setHeader("Content-Transfer-Encoding", "uuencode");
        return;
      }
      if ( "7-bit".equals(contentTransferEncoding) ||
           "7bit".equals(contentTransferEncoding) ||
           "7 bit".equals(contentTransferEncoding) )
      {
        part.setHeader("Content-Transfer-Encoding", "7bit");
        return;
      }
      if ( "8-bit".equals(contentTransferEncoding) ||
           "8bit".equals(contentTransferEncoding) ||
           "8 bit".equals(contentTransferEncoding) )
      {
        part.setHeader("Content-Transfer-Encoding", "8bit");
        return;
      }
      // This is a loose substring test: "BASE 64" and "x-base" both become base64.
      if (contentTransferEncoding.contains("base") || contentTransferEncoding.contains("64"))
      {
        part.setHeader("Content-Transfer-Encoding", "base64");
        return;
      }

      if (contentTransferEncoding.contains("quoted") || contentTransferEncoding.contains("printable") )
      {
        part.setHeader("Content-Transfer-Encoding", "quoted-printable");
        return;
      }
      // Any other value, such as "binary", is set to 8bit.
      part.setHeader("Content-Transfer-Encoding", "8bit");
    }
}
