/*
 * Routes the application data of a sync item to the parser for its item type, and that parser then
 * reads the body from the same WBXML stream. Calendar, Email, Note, Tasks and Contacts each have
 * an injected parser. Any type not listed, or a stream with nothing left to read, ends in
 * CommandParsingFailed.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.google.inject.Inject;
import com.jalretia.mobile.v2.as.ItemType;
import com.jalretia.mobile.v2.as.exceptions.CommandParsingFailed;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;
import com.jalretia.mobile.v2.as.parsers.ApplicationData;

import java.io.IOException;

public class ApplicationDataParser {
    private final CalendarDataParser mCalendarDataParser;
    private final EmailDataParser mEmailDataParser;
    private final NoteDataParser mNoteDataParser;
    private final TaskDataParser mTaskDataParser;
    private final ContactDataParser mContactDataParser;

    @Inject
    public ApplicationDataParser(CalendarDataParser calendarDataParser, EmailDataParser emailDataParser, NoteDataParser noteDataParser, TaskDataParser taskDataParser, ContactDataParser contactDataParser) {
        mCalendarDataParser=calendarDataParser;
        mEmailDataParser=emailDataParser;
        mNoteDataParser=noteDataParser;
        mTaskDataParser=taskDataParser;
        mContactDataParser=contactDataParser;
    }

    public ApplicationData parse(ASWbxmlParser xpp,ItemType itemType) throws IOException {
        // This check only guards the dispatch. The chosen parser reads the child tags itself, so
        // the stream position passes straight to it.
        if(xpp.hasNext()) {
            switch (itemType) {
                case Calendar:
                    return mCalendarDataParser.parse(xpp);
                case Email:
                    return mEmailDataParser.parse(xpp);
                case Note:
                    return mNoteDataParser.parse(xpp);
                case Tasks:
                    return mTaskDataParser.parse(xpp);
                case Contacts:
                    return mContactDataParser.parse(xpp);
            }
        }
        throw new CommandParsingFailed();
    }

}
