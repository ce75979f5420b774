/*
 * Pull-parses descriptor bytes as UTF-8 and returns the version attribute of the first zimlet
 * element, matched ignoring case. A missing attribute, no zimlet element or any parse error all
 * give "0.0".
 */
package com.jalretia.core.zimlet;

import java.io.ByteArrayInputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class ZimletXmlReader
{
  public String readVersion(byte[] content)
  {
    try {
      XmlPullParser pullParser = new KXmlParser();
      pullParser.setInput(new ByteArrayInputStream(content), "UTF-8");

      int eventType;
      while ((eventType = pullParser.next()) != XmlPullParser.END_DOCUMENT) {
        switch (eventType) {
          case XmlPullParser.START_TAG:
            // Parsing stops at the first zimlet start tag, so nothing after it is read.
            if ("zimlet".equalsIgnoreCase(pullParser.getName())) {
              String version = pullParser.getAttributeValue(null, "version");
              return version == null ? "0.0" : version;
            }
            break;
          default:
            break;
        }
      }
    } catch (Exception e) {
      return "0.0";
    }
    return "0.0";
  }
}
