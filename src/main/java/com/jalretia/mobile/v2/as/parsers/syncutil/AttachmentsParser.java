/*
 * Collects mail attachments from an attachments element. Each ATTACHMENT tag starts a nested read
 * that gathers name, display name, size and method until that attachment closes. The outer loop
 * stops at the element close or at end of input and returns what it has. An attachment cut off by
 * end of input makes the whole parse fail.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.exceptions.CommandParsingFailed;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class AttachmentsParser {

    final static public int ATTACHMENT=0x205;
    final static public int ATTACHMENTS=0x206;
    final static public int ATT_NAME=0x207;
    final static public int ATT_SIZE=0x208;
    final static public int ATT_METHOD=0x20A;
    final static public int DYSPLAY_NAME=0x210;

    /**
     * Tags other than ATTACHMENT and the close event are passed over without reading their
     * content. An element with no attachments gives an empty list.
     */
    public List<MailAttachment> parse(ASWbxmlParser xpp) throws IOException {
        LinkedList<MailAttachment> toret=new LinkedList<MailAttachment>();
        while(xpp.hasNext()) {
            final int event=xpp.next();
            if(event==ATTACHMENT) {
                toret.add(parseAttachment(xpp));
                continue;
            }
            // 1 closes the current element
            if(event==1) {
                break;
            }
        }
        return toret;
    }

    private MailAttachment parseAttachment(ASWbxmlParser xpp) throws IOException {
        String attName=null;
        String displayName=null;
        // Size and method stay null when their tags are absent, so MailAttachment may receive null
        // for any of its four values.
        Integer attSize=null;
        Integer attMethod=null;
        while(xpp.hasNext()){
            final int event=xpp.next();
            if(event==1) {
                return new MailAttachment(attName,displayName,attSize,attMethod);
            }
            switch(event){
                case ATT_NAME:
                    attName=xpp.readString();
                    break;
                case ATT_SIZE:
                    attSize=xpp.readInt();
                    break;
                case ATT_METHOD:
                    attMethod=xpp.readInt();
                    break;
                case DYSPLAY_NAME:
                    displayName=xpp.readString();
                    break;
            }
        }
        // input ended before the attachment was closed
        throw new CommandParsingFailed();
    }
}
