/*
 * Parses a ResolveRecipients request into a ResolveRecipientsCommand listing the recipients to
 * resolve, plus optional options. The top-level loop notes whether the ResolveRecipients element
 * was seen and collects every To value. It hands the Options element to the injected options
 * parser, which in turn uses the availability and picture parsers. The public tag constants at the
 * bottom are shared with those sub-parsers.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.google.inject.Inject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.commands.Command;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.commands.ResolveRecipientsCommand;
import com.jalretia.mobile.v2.as.commands.types.ResolveRecipientsOptions;
import com.jalretia.mobile.v2.as.exceptions.CommandParsingFailed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ResolveRecipientsParser implements Parser {

    private final ResolveRecipientsOptionsParser mOptionsParser;

    @Inject
    public ResolveRecipientsParser(ResolveRecipientsOptionsParser optionsParser) {
        mOptionsParser = optionsParser;
    }

    /**
     * ParserFactory returns this same injected instance for every protocol version.
     */
    @Override
    public Command parse(Context context, InputStream inputStream) throws IOException {
        ASWbxmlParser parser = new ASWbxmlParser();
        parser.setInput(inputStream);

        List<String> to = new ArrayList<>();

        Optional<ResolveRecipientsOptions> options = new Optional<>();

        // Set when the ResolveRecipients element appears; that alone is enough for the check below
        // to pass.
        boolean resolveRecipient = false;

        // The header is mandatory here.
        parser.readHeader();

        while (parser.hasNext()) {
            int tag = parser.next();
            // end of the current element
            if (tag == 1) {
                break;
            }

            switch (tag) {
                case sTAG_RESOLVERECIPIENTS:
                    resolveRecipient = true;
                    break;
                case sTAG_OPTIONS:
                    options = new Optional<>(mOptionsParser.parse(parser));
                    break;
                case sTAG_TO:
                    // Each To value is appended in stream order, and duplicates are kept.
                    to.add(parser.readString());
                    break;
                default:
                    ZELog.mobile.warn("Unknown TAG 0x" + Integer.toHexString(tag));
            }
        }

        // Fails only when neither the ResolveRecipients element nor any To was seen. A body with
        // only an Options element fails. A body with only To elements succeeds, and so does a
        // ResolveRecipients element with no To, which gives an empty list.
        if (!resolveRecipient && to.isEmpty()) {
            throw new CommandParsingFailed();
        }

        return new ResolveRecipientsCommand(to, options);
    }

    /**
     * Tag values run consecutively from 2565 to 2589, and one table covers the request, response
     * and option tags.
     */
    public static final int sTAG_RESOLVERECIPIENTS = 2565;
    public static final int sTAG_RESPONSE = 2566;
    public static final int sTAG_STATUS = 2567;
    public static final int sTAG_TYPE = 2568;
    public static final int sTAG_RECIPIENT = 2569;
    public static final int sTAG_DISPLAYNAME = 2570;
    public static final int sTAG_EMAILADDRESS = 2571;
    public static final int sTAG_CERTIFICATES = 2572;
    public static final int sTAG_CERTIFICATE = 2573;
    public static final int sTAG_MINICERTIFICATE = 2574;
    public static final int sTAG_OPTIONS = 2575;
    public static final int sTAG_TO = 2576;
    public static final int sTAG_CERTIFICATERETRIEVAL = 2577;
    public static final int sTAG_RECIPIENTCOUNT = 2578;
    public static final int sTAG_MAXCERTIFICATES = 2579;
    public static final int sTAG_MAXAMBIGUOUSRECIPIENTS = 2580;
    public static final int sTAG_CERTIFICATECOUNT = 2581;
    public static final int sTAG_AVAILABILITY = 2582;
    public static final int sTAG_STARTTIME = 2583;
    public static final int sTAG_ENDTIME = 2584;
    public static final int sTAG_MERGEDFREEBUSY = 2585;
    public static final int sTAG_PICTURE = 2586;
    public static final int sTAG_MAXSIZE = 2587;
    public static final int sTAG_DATA = 2588;
    public static final int sTAG_MAXPICTURES = 2589;
}
