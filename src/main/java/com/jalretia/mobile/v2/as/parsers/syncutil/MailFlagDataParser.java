/*
 * Reads a flag element from the WBXML stream token by token and builds a MailFlagData from the
 * status, type and completion time it meets. Other tags are skipped. The task part is always a
 * fresh TaskCommandData that is never filled from the stream.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class MailFlagDataParser {
    public static final int FLAG = 570;
    public static final int FLAG_STATUS = 571;
    public static final int FLAG_TYPE = 573;
    public static final int FLAG_COMPLETE_TIME = 574;

    public MailFlagDataParser() {
    }

    public MailFlagData parse(ASWbxmlParser parser) throws IOException {
        String flagType = null;
        String completeTime = null;
        Integer flagStatus = null;
        TaskCommandData taskCommandData = new TaskCommandData();

        // Loops until the parser runs out of tokens or yields tag 1. A tag without content, or any
        // tag not listed, is passed over, and if a listed tag repeats, the last value read wins.
        while (parser.hasNext()) {
            int tag = parser.next();
            if (tag == 1) {
                break;
            }

            if (parser.hasContent()) {
                switch (tag) {
                    case FLAG_STATUS:
                        flagStatus = parser.readInt();
                        break;
                    case FLAG_TYPE:
                        flagType = parser.readString();
                        break;
                    case FLAG_COMPLETE_TIME:
                        completeTime = parser.readString();
                        break;
                }
            }
        }

        // Any field whose tag never appeared is wrapped around null here rather than built through
        // the Optional's no-argument constructor.
        return new MailFlagData(
                new Optional<String>(flagType),
                new Optional<String>(completeTime),
                new Optional<Integer>(flagStatus),
                new Optional<TaskCommandData>(taskCommandData)
        );
    }
}
