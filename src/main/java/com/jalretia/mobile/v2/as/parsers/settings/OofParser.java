/*
 * Reads the out-of-office element from an ASWbxmlParser stream into an OofData. parse keeps the
 * five values in locals and compares each token at full width against the private tag codes. It
 * wraps the locals in Optional when the end marker arrives or the stream runs out.
 */
package com.jalretia.mobile.v2.as.parsers.settings;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class OofParser {

      /**
       * Full-width codes: tokens are not masked here, so only an exact match selects a case.
       */
      private static final int BODY_TYPE = 0x1213;

      private static final int OOF_STATE = 0x120A;

      private static final int START_TIME = 0x120B;

      private static final int END_TIME = 0x120C;

      private static final int OOF_MESSAGE = 0x120D;

      public OofParser() {
      }

      public OofData parse(final ASWbxmlParser aParser) throws IOException {

            String bodyType = null;
            // Boxed, so an absent state stays null and does not become 0.
            Integer oofState = null;
            String startTime = null;
            String endTime = null;
            String oofMessage = null;

            while (aParser.hasNext()) {
                  final int tag = aParser.next();
                  // Repeated tags overwrite the earlier value; tags with no case are ignored.
                  switch (tag) {
                        // end of the enclosing element
                        case 1:
                              return new OofData(
                                    new Optional<>(bodyType),
                                    new Optional<>(oofState),
                                    new Optional<>(startTime),
                                    new Optional<>(endTime),
                                    new Optional<>(oofMessage));
                        // Unlike DeviceInformationParser, no content check comes before the reads,
                        // so each recognised tag always triggers a read.
                        case OOF_STATE:
                              oofState = aParser.readInt();
                              break;
                        case START_TIME:
                              startTime = aParser.readString();
                              break;
                        case END_TIME:
                              endTime = aParser.readString();
                              break;
                        case OOF_MESSAGE:
                              oofMessage = aParser.readString();
                              break;
                        case BODY_TYPE:
                              bodyType = aParser.readString();
                              break;
                  }
            }

            // The stream ran out before the end marker, so whatever was read is returned.
            return new OofData(
                  new Optional<>(bodyType),
                  new Optional<>(oofState),
                  new Optional<>(startTime),
                  new Optional<>(endTime),
                  new Optional<>(oofMessage));
      }
}
