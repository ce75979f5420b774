/*
 * Reads a note from the WBXML stream into a NoteCommandData, stopping at tag 1 or when tokens run
 * out. Plain text tags go straight to the setters. Categories are handed to the injected
 * CategoriesParser, and the body tag to a BodyParser created fresh on each occurrence. Both
 * helpers read further tokens from the same parser, so the loop resumes after whatever they
 * consume.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.google.inject.Inject;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class NoteDataParser {
    public static final int SUBJECT = 5893;
    public static final int MESSAGE_CLASS = 5894;
    public static final int LAST_MODIFICATED_DATE = 5895;
    public static final int CATEGORIES = 5896;

    /**
     * Private, unlike the public note tag constants, yet matched in the same switch as they are.
     */
    private static final int AIRSYNC_BODY = 4362;

    private final CategoriesParser mCategoriesParser;

    @Inject
    public NoteDataParser(
            CategoriesParser categoriesParser
    )
    {
        mCategoriesParser = categoriesParser;
    }

    public NoteCommandData parse(ASWbxmlParser parser) throws IOException
    {
        NoteCommandData noteCommandData = new NoteCommandData();

        while (parser.hasNext()) {
            int tag = parser.next();

            if (tag == 1) {
                break;
            }

            // A tag without content, or one not listed, is skipped. A repeated tag overwrites the
            // earlier value, because each setter replaces the wrapper.
            if (parser.hasContent()) {
                switch (tag) {
                    case SUBJECT:
                        noteCommandData.setSubject(parser.readString());
                        break;
                    case MESSAGE_CLASS:
                        noteCommandData.setMessageClass(parser.readString());
                        break;
                    case LAST_MODIFICATED_DATE:
                        noteCommandData.setLastModificatedDate(parser.readString());
                        break;
                    case CATEGORIES:
                        noteCommandData.setCategories(mCategoriesParser.parse(parser));
                        break;
                    case AIRSYNC_BODY:
                        noteCommandData.setBodyBase(new BodyParser().parse(parser));
                        break;
                }
            }
        }

        return noteCommandData;
    }
}
