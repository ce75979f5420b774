/*
 * Reads the children of one contact element from the wbxml stream into a ContactCommandData until
 * the end tag, keeping only tags the contact knows and that carry content.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;
import com.jalretia.mobile.v2.as.parsers.ApplicationData;

import java.io.IOException;

public class ContactDataParser{

  public ApplicationData parse(ASWbxmlParser parser) throws IOException {
    ContactCommandData contactCommandData = new ContactCommandData();
    while (parser.hasNext()) {
      int tag = parser.next();

      // end of element
      if(tag == 1){
        break;
      }

      if (tag == ContactCommandData.BODY) {
        // The nested reader consumes the body element through its own end tag; BODY itself is not
        // a known contact tag, so the check below then stores nothing for it.
        new ContactNoteParser().parse(parser,contactCommandData);
      }

      if(contactCommandData.hasTag(tag) && parser.hasContent()){
        contactCommandData.setField(tag, parser.readString());
      }
    }
    return contactCommandData;
  }

  private class ContactNoteParser{

    public void parse(ASWbxmlParser parser, ContactCommandData data)
        throws IOException{
      while(parser.hasNext()){
        int tag = parser.next();

        // end of element
        if(tag == 1){
          break;
        }

        // Only NOTES is kept from the body; it maps to the notes field.
        if(tag == ContactCommandData.NOTES && parser.hasContent()){
          data.setField(tag, parser.readString());
        }
      }
    //TODO should be able to differentiate between truncated and non truncated contact body
    }
  }
}
