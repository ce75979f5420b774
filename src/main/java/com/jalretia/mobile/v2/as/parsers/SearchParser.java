/*
 * Parses a Search request body into a SearchCommand. After reading the WBXML header it scans
 * top-level tags and hands each Store element to the injected StoreParser, which consumes that
 * element's children. If no Store appears the request fails with CommandParsingFailed; if several
 * appear, the last one wins. The command takes its type, query and options from that store.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.google.inject.Inject;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.commands.Command;
import com.jalretia.mobile.v2.as.commands.SearchCommand;
import com.jalretia.mobile.v2.as.commands.SearchStore;
import com.jalretia.mobile.v2.as.exceptions.CommandParsingFailed;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class SearchParser implements Parser {

  private static final int TAG_STORE = 0xf07;

  private StoreParser mStoreParser;

  @Inject
  public SearchParser(StoreParser storeParser) {
    mStoreParser = storeParser;
  }

  @NotNull
  @Override
  public Command parse(Context context, InputStream inputStream) throws IOException {
    ASWbxmlParser asWbxmlParser = new ASWbxmlParser();
    asWbxmlParser.setInput(inputStream);
    asWbxmlParser.readHeader();
    SearchStore store = null;
    while (asWbxmlParser.hasNext()) {
      int tagId = asWbxmlParser.next();
      if (tagId == ASWbxmlParser.END) {
        break;
      }
      switch (tagId) {
        case TAG_STORE:
          store = mStoreParser.getStore(asWbxmlParser);
          break;
        default:
          break;
      }
    }
    if (store == null) {
      throw new CommandParsingFailed();
    }
    return new SearchCommand(store.getType(), store.getQuery(), store.getOptions());
  }
}
