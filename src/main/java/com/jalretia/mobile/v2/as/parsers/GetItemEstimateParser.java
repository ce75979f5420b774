package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.commands.Command;
import com.jalretia.mobile.v2.as.commands.GetItemEstimateCommand;
import com.jalretia.mobile.v2.as.commands.types.GetItemEstimateCollection;
import com.jalretia.mobile.v2.as.exceptions.CommandParsingFailed;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The GetItemEstimateParser is the parser for XMLGetItemEstimateRequest. It parse the content of a
 * GetItemEstimateRequest & make a GetItemEstimateCommand
 *
 * @see GetItemEstimateCommand
 *     <p>
 * Start code: 1541 (0x605)
 */
public class GetItemEstimateParser implements Parser {

  public static final Parser sInstance = new GetItemEstimateParser();
  private static final int TAG_GETITEMESTIMATE = 0x605;
  private static final int TAG_COLLECTIONS = 0x607;

  /**
   * Parse a GetItemEstimate request creating a GetItemEstimateCommand usable for a query
   *
   * @param inputStream stream of data containing a GetItemEstimate Request
   * @return GetItemEstimateCommand object
   * @throws IOException
   */
  @Override
  public Command parse(Context context, InputStream inputStream) throws IOException {
    ASWbxmlParser asWbxmlParser = new ASWbxmlParser();
    asWbxmlParser.setInput(inputStream);

    // This stays null until a Collections tag is seen. That separates a request with no
    // Collections from one whose Collections holds no Collection.
    List<GetItemEstimateCollection> collection = null;

    asWbxmlParser.readHeader();

    while (asWbxmlParser.hasNext()) {
      int tag = asWbxmlParser.next();
      // 1 marks the end of the document
      if (tag == 1) {
        break;
      }
      switch (tag) {
        case TAG_COLLECTIONS:
          GetItemEstimateCollectionsParser getItemEstimateCollectionsParser =
              new GetItemEstimateCollectionsParser();
          // A second Collections tag replaces the earlier list instead of adding to it.
          collection = getItemEstimateCollectionsParser.parse(asWbxmlParser);
          break;
      }
    }

    // A missing Collections tag fails the parse, but an empty list is accepted.
    if (collection != null) {
      return new GetItemEstimateCommand(collection);
    } else {
      throw new CommandParsingFailed();
    }
  }
}
