// Stand-in for the host mail server's API (org.openzal.zal): turns a plain text description into HTML.
package org.openzal.zal.calendar;

public interface PlainTextToHtmlConverter
{
  String plainText2HTML(String text);
}
