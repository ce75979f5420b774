package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.commands.types.GetItemEstimateCollection;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parse a Collections tag list in a GetItemEstimate WBXML. Collections tag has Collection, this
 * parser iterate around them creating a GetItemEstimateCollection object for each TAG.
 * <p>
 * Start code: 1543 (0x607)
 */
public class GetItemEstimateCollectionsParser {

  private static final int TAG_COLLECTION = 0x608;
  private static final int TAG_COLLECTIONID = 0x60A;
  /**
   * These codes are below 0x100, unlike the 0x6xx collection tags. They are matched exactly as the
   * parser returns them.
   */
  private static final int TAG_SYNCKEY = 0x0B;
  private static final int TAG_OPTIONS = 0x17;
  private static final int TAG_FILTERTYPE = 0x18;
  private static final int TAG_CONVERSATIONS_MODE = 0x27;

  /**
   * Create a list of GetItemEstimateCollection based on the XML, parsing a stream.
   *
   * @param asWbxmlParser stream of XML containing information about
   *                      GetItemEstimateCollectionObjects
   * @return a list of object, one for each Collection found in the XML stream.
   * @throws IOException
   */
  public List<GetItemEstimateCollection> parse(ASWbxmlParser asWbxmlParser) throws IOException {

    // The list keeps document order and is empty when no Collection tag appears.
    List<GetItemEstimateCollection> getItemEstimateCollectionList = new ArrayList<>();

    while (asWbxmlParser.hasNext()) {
      int tag = asWbxmlParser.next();
      // 1 marks the end of the document
      if (tag == 1) {
        break;
      }
      switch (tag) {
        case TAG_COLLECTION:
          getItemEstimateCollectionList.add(parseCollection(asWbxmlParser));
          break;
      }
    }

    return getItemEstimateCollectionList;
  }

  /**
   * Parse a single Collection tag.
   *
   * @param asWbxmlParser stream of data to parse
   * @return a GetItemEstimateCollection object containing the data from XML
   * @throws IOException
   */
  public GetItemEstimateCollection parseCollection(ASWbxmlParser asWbxmlParser)
      throws IOException {

    // syncKey and collectionId stay null when absent. The other three start as empty Optionals, so
    // a missing tag can be told apart from a sent one.
    String syncKey = null;
    String collectionId = null;
    Optional<Boolean> convesationMode = new Optional<>();
    Optional<FilterType> filterType = new Optional<>();
    Optional<SyncOptions> syncOptions = new Optional<>();

    while (asWbxmlParser.hasNext()) {
      int tag = asWbxmlParser.next();
      // 1 marks the end of the document
      if (tag == 1) {
        break;
      }
      // A tag without content is skipped and leaves its field unset.
      if (asWbxmlParser.hasContent()) {
        switch (tag) {
          case TAG_SYNCKEY:
            syncKey = asWbxmlParser.readString();
            break;
          case TAG_COLLECTIONID:
            collectionId = asWbxmlParser.readString();
            break;
          case TAG_CONVERSATIONS_MODE:
            // Only the value 1 turns conversation mode on. Any other integer gives false but still
            // marks the field as sent.
            boolean value = asWbxmlParser.readInt() == 1;
            convesationMode = new Optional<>(value);
            break;
          case TAG_FILTERTYPE:
            filterType = new Optional<>(FilterType.fromInt(asWbxmlParser.readInt()));
            break;
          // OptionsParser is built without a default filter type. So only a FilterType inside
          // Options sets the options' filter type, and the collection-level FilterType is kept
          // separately.
          case TAG_OPTIONS:
            OptionsParser optionsParser = new OptionsParser();
            syncOptions = new Optional<>(optionsParser.getOptions(asWbxmlParser));
            break;
        }
      }
    }

    return new GetItemEstimateCollection(syncKey, collectionId, syncOptions, convesationMode,
        filterType);
  }

}
