/*
 * Parses a Ping request body into a PingCommand holding an optional heartbeat interval and a list
 * of folders. A body without a header gives an empty heartbeat and an empty folder list.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.commands.PingCommand;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PingParser implements Parser {
    /**
     * Shared stateless instance, registered in ParserFactory's command maps.
     */
    public static final Parser sInstance = new PingParser();

    @Override
    public PingCommand parse(Context context, InputStream inputStream) throws IOException {
        ASWbxmlParser parser = new ASWbxmlParser();
        parser.setInput(inputStream);

        Optional<Long> heartbeatInterval = new Optional<Long>();
        List<FolderInfo> folders = new ArrayList<FolderInfo>();

        // The header is optional here, unlike parsers that call readHeader; when it is absent
        // nothing more is read.
        if (parser.readHeaderIfPresent()) {
            while (parser.hasNext()) {
                int tag = parser.next();
                // end of the current element
                if (tag == 1) {
                    break;
                }

                // Other tags match no case and cause no action; a repeated heartbeat or folders
                // element replaces the earlier value.
                switch (tag) {
                    case TAG_HEARTBEAT:
                        heartbeatInterval = new Optional<Long>(parser.readLong());
                        break;
                    case TAG_FOLDERS:
                        // FoldersParser consumes the folders element's children from the same
                        // stream.
                        folders = new FoldersParser().getFoldersInfo(parser);
                        break;
                }
            }
        }

        return new PingCommand(heartbeatInterval, folders);
    }


    private static final int TAG_HEARTBEAT = 3336; // 0x0D08
    private static final int TAG_FOLDERS = 3337; // 0x0D09
}
