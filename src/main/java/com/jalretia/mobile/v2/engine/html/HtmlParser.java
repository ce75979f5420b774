/*
 * Converts HTML to plain text with a fixed sequence of regular-expression passes followed by
 * entity decoding. Each step depends on the ones before it, so the order of the replacements in
 * HTML2plainText must be kept. Line breaks in the output are always CRLF, and at most one blank
 * line is kept in a row.
 */
package com.jalretia.mobile.v2.engine.html;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Turns HTML into plain text: head, script and style content is dropped, line and block tags
 * become line breaks, the other tags are removed and entities are decoded.
 */
public class HtmlParser
{
  private static final Pattern sHidden     = Pattern.compile("(?is)<(head|script|style|title)\\b[^>]*>.*?</\\1\\s*>");
  private static final Pattern sComments   = Pattern.compile("(?s)<!--.*?-->");
  private static final Pattern sLineBreaks = Pattern.compile("(?i)<br\\s*/?>|</?(p|div|tr|li|h[1-6]|blockquote|table|ul|ol)\\b[^>]*>");
  private static final Pattern sTags       = Pattern.compile("(?s)<[^>]*>");
  private static final Pattern sSpaces     = Pattern.compile("[ \\t\\x0B\\f\\u00A0]+");
  private static final Pattern sManyLines  = Pattern.compile("(\\r?\\n[ \\t]*){3,}");

  public String HTML2plainText(String html)
  {
    if( html == null )
    {
      return "";
    }
    // Comments go first, so tags or hidden blocks written inside a comment cannot match the later
    // patterns.
    String text = sComments.matcher(html).replaceAll("");
    text = sHidden.matcher(text).replaceAll("");
    // Line breaks in the HTML source are only whitespace, so they become spaces before the tags
    // add the real breaks.
    text = text.replaceAll("[\\r\\n]+", " ");
    text = sLineBreaks.matcher(text).replaceAll("\r\n");
    // Tags are stripped before entities are decoded, so a decoded "&lt;b&gt;" stays as visible
    // text and is not removed as a tag.
    text = sTags.matcher(text).replaceAll("");
    text = StringEscapeUtils.unescapeHtml4(text);
    // Runs after decoding because &nbsp; becomes U+00A0, which this pattern folds into a single
    // space along with tabs.
    text = sSpaces.matcher(text).replaceAll(" ");
    text = text.replaceAll(" *\r\n *", "\r\n");
    // "<p>a</p><p>b</p>" becomes "\r\na\r\n\r\nb\r\n", and trimming then leaves "a\r\n\r\nb". Runs
    // of three or more breaks are cut down to two.
    text = sManyLines.matcher(text).replaceAll("\r\n\r\n");
    return text.trim();
  }
}
