/*
 * Parses a search Store element into a SearchStore. Children are read up to END. Name gives the
 * store type through StoreType.fromString. Query is either a nested element handed to QueryParser
 * or plain text wrapped in a Query. Options go to OptionsParser. Type and query are required, and
 * if either is missing CommandParsingFailed is thrown; options may stay null. As a Guice
 * singleton, it keeps only the injected parsers in fields and holds per-call data in locals.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.commands.SearchStore;
import com.jalretia.mobile.v2.as.exceptions.CommandParsingFailed;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncOptions;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

@Singleton
public class StoreParser {
  private static final int TAG_NAME = 0x0f08;
  private static final int TAG_QUERY = 0x0f09;
  private static final int TAG_OPTIONS = 0x0f0a;

  private QueryParser mQueryParser;
  private OptionsParser mOptionsParser;

  @Inject
  public StoreParser(QueryParser queryParser, OptionsParser optionsParser) {
    mQueryParser = queryParser;
    mOptionsParser = optionsParser;
  }

  @Nullable
  public SearchStore getStore(ASWbxmlParser asWbxmlParser) throws IOException {
    SearchStore.StoreType type = null;
    Query query = null;
    SyncOptions options = null;
    while (asWbxmlParser.hasNext()) {
      int tagId = asWbxmlParser.next();
      if (tagId == ASWbxmlParser.END) {
        break;
      }
      switch (tagId) {
        case TAG_NAME:
          type = SearchStore.StoreType.fromString(asWbxmlParser.readString());
          break;
        case TAG_QUERY:
          // The current token's type decides the path: a Tag means structured query children
          // follow, otherwise the content is read as a string.
          if (asWbxmlParser.getType().equals(ASWbxmlParser.TagType.Tag)) {
            query = mQueryParser.parse(asWbxmlParser);
          } else {
            query = new Query(asWbxmlParser.readString());
          }
          break;
        case TAG_OPTIONS:
          options = mOptionsParser.getOptions(asWbxmlParser);
          break;
      }
    }
    if (type == null || query == null) {
      throw new CommandParsingFailed();
    } else {
      return new SearchStore(type, query, options);
    }
  }
}
