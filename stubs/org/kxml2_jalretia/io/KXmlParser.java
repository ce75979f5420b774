// Stand-in for a relocated copy of the kxml2 pull parser the extension names: kxml2's own parser under this name.
package org.kxml2_jalretia.io;

public class KXmlParser extends org.kxml2.io.KXmlParser
{
  public KXmlParser()
  {
    super();
  }
}
