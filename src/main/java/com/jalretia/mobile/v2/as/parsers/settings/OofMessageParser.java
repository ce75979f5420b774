/*
 * Reads one out-of-office message element from an ASWbxmlParser stream into an OofMessageData.
 * Tags are masked to their low six bits and then switched on. The three audience tags count by
 * presence alone, while enabled, reply text and body type each read a value. The result is built
 * at the end marker or when the stream runs out.
 */
package com.jalretia.mobile.v2.as.parsers.settings;

import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class OofMessageParser {

      public static final int APPLIES_TO_INTERNAL = 0x0E;

      public static final int APPLIES_TO_EXTERNAL_KNOWN = 0x0F;

      public static final int APPLIES_TO_EXTERNAL_UNKNOWN = 0x10;

      public static final int ENABLED = 0x11;

      public static final int REPLY_MESSAGE = 0x12;

      public static final int BODY_TYPE = 0x13;

      public OofMessageParser() {
      }

      public OofMessageData parse(final ASWbxmlParser aParser)
            throws IOException {

            // These start at false and are never null, so unboxing them into the primitive
            // constructor parameters cannot throw.
            Boolean appliesToInternal = false;
            Boolean appliesToExternalKnown = false;
            Boolean appliesToExternalUnKnown = false;
            Boolean enabled = false;
            String replyMessage = null;
            String bodyType = null;

            while (aParser.hasNext()) {
                  final int tag = aParser.next();
                  // Masking keeps 6 bits: 0x4E & 0x3F is 0x0E, APPLIES_TO_INTERNAL, and 0x41 &
                  // 0x3F is 1, the end case.
                  switch (tag & 0x3F) {
                        // end of the enclosing element
                        case 1:
                              return new OofMessageData(appliesToInternal, appliesToExternalKnown,
                                    appliesToExternalUnKnown, enabled, replyMessage, bodyType);
                        case APPLIES_TO_INTERNAL:
                              // No value is read; the tag's presence alone sets the flag.
                              appliesToInternal = true;
                              break;
                        case APPLIES_TO_EXTERNAL_KNOWN:
                              appliesToExternalKnown = true;
                              break;
                        case APPLIES_TO_EXTERNAL_UNKNOWN:
                              appliesToExternalUnKnown = true;
                              break;
                        case ENABLED:
                              // True only for 1; any other integer clears the flag.
                              enabled = aParser.readInt() == 1;
                              break;
                        case REPLY_MESSAGE:
                              replyMessage = aParser.readString();
                              break;
                        case BODY_TYPE:
                              bodyType = aParser.readString();
                              break;
                  }
            }
            return new OofMessageData(appliesToInternal, appliesToExternalKnown,
                  appliesToExternalUnKnown, enabled, replyMessage, bodyType);

      }

}
