// Stand-in for a relocated copy of the kxml2 serializer the extension names: kxml2's own serializer under this name.
package org.kxml2_jalretia.io;

public class KXmlSerializer extends org.kxml2.io.KXmlSerializer
{
  public KXmlSerializer()
  {
    super();
  }
}
