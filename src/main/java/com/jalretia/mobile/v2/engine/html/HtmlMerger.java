/*
 * Combines a reply's HTML with the HTML it quotes, and decodes MIME encoded-word headers.
 * mergeHTML keeps only each document's body content, using bodyOf, and wraps both bodies in a
 * single new html/body pair. decodeHeaderText relies on JavaMail's MimeUtility.
 */
package com.jalretia.mobile.v2.engine.html;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeUtility;

/**
 * Joins the HTML of a new message with the HTML of the message it answers or forwards, and
 * decodes encoded words of mail headers.
 */
public class HtmlMerger
{
  /**
   * Case-insensitive, with dot matching line breaks. The body's content ends at the first closing
   * body tag or at the end of the input, so a body that is never closed still yields its content.
   */
  private static final Pattern sBody = Pattern.compile("(?is)<body\\b[^>]*>(.*?)(</body\\s*>|$)");
  /**
   * Matches a whole head element, or a single opening or closing html tag, for documents without a
   * body tag.
   */
  private static final Pattern sHtml = Pattern.compile("(?is)<head\\b[^>]*>.*?</head\\s*>|</?html\\b[^>]*>");

  private String bodyOf(String html)
  {
    if( html == null )
    {
      return "";
    }
    Matcher matcher = sBody.matcher(html);
    if( matcher.find() )
    {
      return matcher.group(1);
    }
    // With no body tag, the text is kept after removing its head and html tags, so a fragment such
    // as "<b>hi</b>" is used as it is.
    return sHtml.matcher(html).replaceAll("");
  }

  /**
   * One HTML document with the new body first, then a blank line, then the original body.
   */
  public String mergeHTML(String newHtml, String originalHtml)
  {
    // A null on either side contributes an empty body, so a null original still produces the new
    // text followed by two br tags.
    return "<html><body>" + bodyOf(newHtml) + "<br><br>" + bodyOf(originalHtml) + "</body></html>";
  }

  /**
   * A header value with its RFC 2047 encoded words decoded; null gives "", and text that cannot be
   * decoded is returned as it is.
   */
  public String decodeHeaderText(String text)
  {
    if( text == null )
    {
      return "";
    }
    try
    {
      return MimeUtility.decodeText(text);
    }
    catch( UnsupportedEncodingException e )
    {
      return text;
    }
  }
}
