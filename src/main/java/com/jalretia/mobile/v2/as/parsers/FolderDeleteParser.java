/*
 * Parses a FolderDelete request body into a FolderDeleteCommand, scanning every token to end of
 * stream rather than stopping at an END. ServerId is required, and its absence throws
 * CommandParsingFailed; SyncKey is optional.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.commands.Command;
import com.jalretia.mobile.v2.as.commands.FolderDeleteCommand;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.exceptions.CommandParsingFailed;

import java.io.IOException;
import java.io.InputStream;

public class FolderDeleteParser implements Parser
{
    public static final Parser sInstance = new FolderDeleteParser();

    public static final int TAG_FOLDER_DELETE = 0x714; //AS = 1812

    public static final int TAG_SYNCKEY = 0x712; //AS = 1810
    public static final int TAG_SERVERID = 0x708; //AS = 1800

    @Override
    public Command parse(Context aContext, InputStream aInputStream)
        throws IOException
    {
        ASWbxmlParser in = new ASWbxmlParser();
        in.setInput(aInputStream);

        Optional<String> syncKey = new Optional<>();
        String serverId = null;

        in.readHeader();

        // There is no END check here, so tokens after the closing END are scanned as well.
        for (; in.hasNext(); ) {
            int tag = in.next();

            if (in.hasContent()) {
                switch (tag) {
                    case TAG_SYNCKEY: {
                        syncKey = new Optional<>(in.readString());
                        break;
                    }
                    case TAG_SERVERID: {
                        serverId = in.readString();
                        break;
                    }
                }
            } else {
                // An empty SyncKey without the content bit becomes "", keeping a present-but-empty
                // key apart from an absent one, which stays an empty Optional.
                switch (tag) {
                    case TAG_SYNCKEY: {
                        syncKey = new Optional<>("");
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }

        // Only a missing ServerId fails; one with the content bit but empty content reads as ""
        // and passes.
        if (serverId == null) {
            throw new CommandParsingFailed();
        }

        return new FolderDeleteCommand(
            syncKey, serverId);
    }
}
