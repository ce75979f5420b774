/*
 * Wraps plain text in an HTML document, escaping special characters and turning each CRLF, CR or
 * LF into a br tag followed by CRLF.
 */
package com.jalretia.mobile.v2.engine.html;

import org.apache.commons.lang3.StringEscapeUtils;
import org.openzal.zal.calendar.PlainTextToHtmlConverter;

/**
 * Turns plain text into an HTML document: special characters are escaped and every line break
 * becomes a br tag.
 */
public class PlainTextParser implements PlainTextToHtmlConverter
{
  @Override
  public String plainText2HTML(String text)
  {
    if( text == null )
    {
      text = "";
    }
    // Escaping runs before the br tags are inserted, so they are not escaped themselves. For
    // example, "a<b\nc" gives "a&lt;b<br>\r\nc", and null text gives an empty body.
    String escaped = StringEscapeUtils.escapeHtml4(text).replaceAll("\r\n|\r|\n", "<br>\r\n");
    return "<html><body>" + escaped + "</body></html>";
  }
}
