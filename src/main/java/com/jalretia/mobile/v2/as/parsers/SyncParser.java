/*
 * Parses a Sync request into a SyncCommand. When readHeaderIfPresent reports no header, the loop
 * is skipped and the command gets the default empty list and empty Optionals. Otherwise top-level
 * tags are read up to END. Collections is delegated to CollectionsParser, WindowSize is read as an
 * int, Wait and HeartbeatInterval are read as longs, and Partial is a presence flag. Unlisted tags
 * are passed over, and repeated tags keep their last value.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.google.inject.Inject;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.commands.Command;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.commands.SyncCommand;
import com.jalretia.mobile.v2.as.parsers.syncutil.CollectionsParser;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncCollection;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SyncParser implements Parser {

  public static final int COLLECTIONS = 0x1C;
  public static final int PARTIAL = 0x26;
  public static final int WAIT = 0x24;
  public static final int HEARBEAT_INTERVAL = 0x29;
  public static final int WINDOWSIZE = 0x15;

  private final CollectionsParser mCollectionsParser;

  @Inject
  public SyncParser(CollectionsParser collectionsParser) {
    mCollectionsParser = collectionsParser;
  }

  @Override
  public Command parse(Context context, InputStream inputStream) throws IOException {

    ASWbxmlParser asWbxmlParser = new ASWbxmlParser();
    asWbxmlParser.setInput(inputStream);
    // The defaults stand for absent tags: an empty list and empty Optionals rather than null.
    List<SyncCollection> collections = new ArrayList<>();
    Optional<Long> wait = new Optional<>();
    Optional<Long> heartbeatInterval = new Optional<>();
    Optional<Integer> windowSize = new Optional<>();
    Optional<Boolean> partial = new Optional<>();
    if (asWbxmlParser.readHeaderIfPresent()) {
      while (asWbxmlParser.hasNext()) {
        int tagId = asWbxmlParser.next();
        if (tagId == ASWbxmlParser.END) {
          break;
        }
        switch (tagId) {
          case COLLECTIONS:
            collections = mCollectionsParser.parse(asWbxmlParser);
            break;
          case WINDOWSIZE:
            windowSize = new Optional<>(asWbxmlParser.readInt());
            break;
          case WAIT:
            wait = new Optional<>(asWbxmlParser.readLong());
            break;
          // Presence alone sets Partial; no value is read for this tag.
          case PARTIAL:
            partial = new Optional<>(true);
            break;
          case HEARBEAT_INTERVAL:
            heartbeatInterval = new Optional<>(asWbxmlParser.readLong());
            break;
        }
      }
    }
    return new SyncCommand(collections, partial, wait, heartbeatInterval, windowSize);
  }
}
