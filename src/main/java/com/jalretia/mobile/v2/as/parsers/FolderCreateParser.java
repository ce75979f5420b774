/*
 * Parses a WBXML FolderCreate request body into a FolderCreateCommand. It reads and checks the
 * header, then scans tokens until end of stream or the first END, copying SyncKey, ServerId,
 * ParentId and DisplayName as strings and Type as an integer. Each field starts as an empty
 * Optional and stays empty if its element never carried a value; a repeated element replaces the
 * earlier value.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.commands.Command;
import com.jalretia.mobile.v2.as.commands.FolderCreateCommand;
import com.jalretia.mobile.v2.as.commands.Optional;

import java.io.IOException;
import java.io.InputStream;

public class FolderCreateParser implements Parser
{
    /**
     * Shared instance; parse keeps all its state in local variables, so the instance holds no
     * per-call data.
     */
    public static final Parser sInstance = new FolderCreateParser();

    /**
     * The high byte is code page 7, the folder hierarchy page, and the low byte is the token;
     * 0x713 is 1811 in decimal.
     */
    private static final int TAG_FOLDER_CREATE = 0x713; //AS = 1811
    private static final int TAG_DISPLAYNAME = 0x707; //AS = 1799
    private static final int TAG_SYNCKEY = 0x712; //AS = 1810
    private static final int TAG_TYPE = 0x70A; //AS = 1802
    private static final int TAG_PARENTID = 0x709; //AS = 1801
    private static final int TAG_SERVERID = 0x708; //AS = 1800

    @Override
    public Command parse(Context aContext, InputStream aInputStream)
        throws IOException
    {
        ASWbxmlParser in = new ASWbxmlParser();
        in.setInput(aInputStream);

        Optional<String> syncKey = new Optional<>();
        Optional<String> parentId = new Optional<>();
        Optional<String> displayName = new Optional<>();
        Optional<String> serverId = new Optional<>();
        Optional<Integer> type = new Optional<>();

        // A bad header throws RuntimeException, and a stream shorter than four bytes throws
        // EOFException.
        in.readHeader();

        for (; in.hasNext(); ) {
            int tag = in.next();

            if (tag == ASWbxmlTags.END) {
                break;
            }

            // An element without the content bit, such as an empty SyncKey, is skipped and leaves
            // its field empty.
            if (in.hasContent()) {
                switch (tag) {
                    case TAG_SYNCKEY: {
                        syncKey = new Optional<>(in.readString());
                        break;
                    }
                    case TAG_SERVERID: {
                        serverId = new Optional<>(in.readString());
                        break;
                    }
                    case TAG_PARENTID: {
                        parentId = new Optional<>(in.readString());
                        break;
                    }
                    case TAG_DISPLAYNAME: {
                        displayName = new Optional<>(in.readString());
                        break;
                    }
                    case TAG_TYPE: {
                        // A non-numeric Type throws NumberFormatException.
                        type = new Optional<>(in.readInt());
                        break;
                    }
                }
            }
        }

        return new FolderCreateCommand(
            syncKey, parentId, displayName, type, serverId);
    }
}
