// Stand-in for the host mail server's API (org.openzal.zal): plain text to HTML by escaping the text and keeping its line breaks.
package org.openzal.zal.calendar;

public class PlainTextToHtmlConverterStub implements PlainTextToHtmlConverter
{
  @Override
  public String plainText2HTML(String text)
  {
    if (text == null)
    {
      return null;
    }
    StringBuilder sb = new StringBuilder(text.length() + 32);
    sb.append("<html><body>");
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\r': break;
        case '\n': sb.append("<br>"); break;
        default: sb.append(c);
      }
    }
    sb.append("</body></html>");
    return sb.toString();
  }
}
