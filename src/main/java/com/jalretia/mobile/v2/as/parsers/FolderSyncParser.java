/*
 * Parses a FolderSync request body, taking only its SyncKey and passing it to a FolderSyncCommand.
 * It stops at end of stream or at the first END.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.commands.Command;
import com.jalretia.mobile.v2.as.commands.FolderSyncCommand;
import com.jalretia.mobile.v2.as.commands.Optional;

import java.io.IOException;
import java.io.InputStream;

public class FolderSyncParser implements Parser
{
    public static final Parser sInstance = new FolderSyncParser();

    public static final int TAG_FOLDER_SYNC = 0x716; //AS = 1814
    public static final int TAG_SYNCKEY = 0x712; //AS = 1810

    @Override
    public Command parse(Context aContext, InputStream aInputStream)
        throws IOException
    {
        ASWbxmlParser in = new ASWbxmlParser();
        in.setInput(aInputStream);

        Optional<String> syncKey = new Optional<>();

        in.readHeader();

        for (; in.hasNext(); ) {
            int tag = in.next();

            if (tag == ASWbxmlTags.END) {
                break;
            }

            // A SyncKey without content becomes "", so an empty key differs from a missing one,
            // which stays an empty Optional; if more than one appears, the last wins.
            if (tag == TAG_SYNCKEY) {
                if (in.hasContent()) {
                    syncKey = new Optional<>(in.readString());
                } else {
                    syncKey = new Optional<>("");
                }
            }
        }

        return new FolderSyncCommand(
            syncKey);
    }
}
