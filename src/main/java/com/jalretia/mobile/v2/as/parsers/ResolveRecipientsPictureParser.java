/*
 * Reads the Picture element of ResolveRecipients options into an optional maximum size and an
 * optional maximum picture count, both as integers.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.commands.types.ResolveRecipientsPicture;

import java.io.IOException;

public class ResolveRecipientsPictureParser {
    public ResolveRecipientsPicture parse(ASWbxmlParser parser) throws IOException {
        Optional<Integer> pictureMaxSize = new Optional<>();
        Optional<Integer> pictureMaxPicture = new Optional<>();
        // A Picture element with no content gives both fields empty.
        if (parser.hasContent()) {
            while (parser.hasNext()) {
                int tag = parser.next();
                // end of the current element
                if (tag == 1) {
                    break;
                }
                // The Picture tag itself and any unrecognised tag are passed over silently, unlike
                // the sibling parsers, which log unknown tags. A repeated element overwrites the
                // earlier value.
                switch (tag) {
                    case ResolveRecipientsParser.sTAG_PICTURE:
                        break;
                    case ResolveRecipientsParser.sTAG_MAXSIZE:
                        pictureMaxSize = new Optional<Integer>(parser.readInt());
                        break;
                    case ResolveRecipientsParser.sTAG_MAXPICTURES:
                        pictureMaxPicture = new Optional<Integer>(parser.readInt());
                        break;
                }
            }
        }
        return new ResolveRecipientsPicture(pictureMaxSize, pictureMaxPicture);
    }
}
