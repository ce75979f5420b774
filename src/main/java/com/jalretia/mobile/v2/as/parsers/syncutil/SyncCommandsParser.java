/*
 * Reads the command elements of a sync block from an ASWbxmlParser and turns each one into a
 * CommandInSync, keeping document order. Add and change tags go to parsers that also receive the
 * item type, while delete and fetch tags go to parsers that need only the stream. Reading ends at
 * the closing tag or when the stream runs out.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.google.inject.Inject;
import com.jalretia.mobile.v2.as.ItemType;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;
import com.jalretia.mobile.v2.as.parsers.CommandInSync;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class SyncCommandsParser {
    /**
     * Tag codes compared against parser.next(); the four command values are the switch cases in
     * parse.
     */
    public final static int COMMANDS = 22;
    public final static int ADD      =  7;
    public final static int CHANGE   =  8;
    public final static int DELETE   =  9;
    public final static int FETCH    =  10;

    private final AddCommandParser    mAddCommandParser;
    private final DeleteCommandParser mDeleteCommandParser;
    private final ChangeCommandParser mChangeCommandParser;
    private final FetchCommandParser  mFetchCommandParser;

    @Inject
    public SyncCommandsParser(AddCommandParser addCommandParser, DeleteCommandParser deleteCommandParser, ChangeCommandParser changeCommandParser, FetchCommandParser fetchCommandParser) {
        mAddCommandParser = addCommandParser;
        mDeleteCommandParser = deleteCommandParser;
        mChangeCommandParser = changeCommandParser;
        mFetchCommandParser = fetchCommandParser;
    }

    public List<CommandInSync> parse(ASWbxmlParser parser, ItemType itemType) throws IOException {
        List<CommandInSync> commandInSyncs = new LinkedList<>();
        while (parser.hasNext()){
            final int tag = parser.next();
            // end of the current element
            if(tag == 1){
                break;
            }
            // Empty elements are skipped before dispatch, so a command tag with no content
            // produces no entry.
            if(!parser.hasContent()){
                continue;
            }
            // Tags other than the four command codes match no case and add nothing. For example,
            // ADD and then DELETE, each with content, followed by the end code, yield a two-entry
            // list: the add result first, then the delete result.
            switch (tag){
                case ADD:
                    commandInSyncs.add(mAddCommandParser.parse(parser, itemType));
                    break;
                case CHANGE:
                    commandInSyncs.add(mChangeCommandParser.parse(parser,itemType));
                    break;
                case DELETE:
                    commandInSyncs.add(mDeleteCommandParser.parse(parser));
                    break;
                case FETCH:
                    commandInSyncs.add(mFetchCommandParser.parse(parser));
                    break;
            }
        }
        return commandInSyncs;
    }

}
