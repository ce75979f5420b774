/*
 * Reads the Options element of a ResolveRecipients request into ResolveRecipientsOptions. The
 * certificate and ambiguity limits are read directly as integers. The Availability and Picture
 * children go to injected sub-parsers, which read those elements from the same stream and return
 * before the loop continues. Values that were never sent stay empty Optionals.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.google.inject.Inject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.commands.types.ResolveRecipientsAvailability;
import com.jalretia.mobile.v2.as.commands.types.ResolveRecipientsOptions;
import com.jalretia.mobile.v2.as.commands.types.ResolveRecipientsPicture;

import java.io.IOException;

public class ResolveRecipientsOptionsParser {

    private final ResolveRecipientsAvailabilityParser mAvailabilityParser;
    private final ResolveRecipientsPictureParser mPictureParser;

    @Inject
    public ResolveRecipientsOptionsParser(ResolveRecipientsAvailabilityParser availabilityParser,
                                          ResolveRecipientsPictureParser pictureParser) {
        mAvailabilityParser = availabilityParser;
        mPictureParser = pictureParser;
    }


    public ResolveRecipientsOptions parse(ASWbxmlParser parser) throws IOException {
        Optional<Integer> maxCertificates = new Optional<Integer>();
        Optional<Integer> certificateRetrieval = new Optional<Integer>();
        Optional<Integer> maxAmbiguousRecipients = new Optional<Integer>();
        Optional<ResolveRecipientsAvailability> availability = new Optional<ResolveRecipientsAvailability>();
        Optional<ResolveRecipientsPicture> picture = new Optional<ResolveRecipientsPicture>();

        // An Options element with no content skips the loop and gives options with every field
        // empty.
        if (parser.hasContent()) {
            while (parser.hasNext()) {
                int tag = parser.next();
                // end of the current element
                if (tag == 1) {
                    break;
                }
                switch (tag) {
                    // The Options tag itself is passed over without action.
                    case ResolveRecipientsParser.sTAG_OPTIONS:
                        break;
                    case ResolveRecipientsParser.sTAG_MAXCERTIFICATES:
                        // The three numeric limits are read with readInt; a repeated element
                        // overwrites the earlier value.
                        maxCertificates = new Optional<Integer>(parser.readInt());
                        break;
                    case ResolveRecipientsParser.sTAG_CERTIFICATERETRIEVAL:
                        certificateRetrieval = new Optional<Integer>(parser.readInt());
                        break;
                    case ResolveRecipientsParser.sTAG_MAXAMBIGUOUSRECIPIENTS:
                        maxAmbiguousRecipients = new Optional<Integer>(parser.readInt());
                        break;
                    case ResolveRecipientsParser.sTAG_AVAILABILITY:
                        // The availability parser reads until its own element ends. If the start
                        // time is missing or malformed it throws CommandParsingFailed, which
                        // propagates out of this method.
                        availability = new Optional<>(mAvailabilityParser.parse(parser));
                        break;
                    case ResolveRecipientsParser.sTAG_PICTURE:
                        picture = new Optional<ResolveRecipientsPicture>(mPictureParser.parse(parser));
                        break;
                    default:
                        // Unrecognised tags are logged in hex and otherwise ignored; for example,
                        // tag 2585 is logged as "Unknown TAG 0xa19".
                        ZELog.mobile.warn("Unknown TAG 0x" + Integer.toHexString(tag));
                }
            }
        }
        return new ResolveRecipientsOptions(maxCertificates,
                certificateRetrieval, maxAmbiguousRecipients, availability, picture);
    }
}
