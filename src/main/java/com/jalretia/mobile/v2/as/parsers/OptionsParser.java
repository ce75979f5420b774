/*
 * Parses an Options element into a SyncOptions. Each option starts as an empty Optional and is set
 * only when its tag appears; the filter type is the exception and starts from the default chosen
 * at construction. BodyPreference entries collect into a list that is wrapped in an aggregator
 * only when non-empty. The range string is split into from and to bounds, and two lookup tables
 * turn truncation codes into sizes.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.google.inject.Inject;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreference;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreferenceAggregator;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreferenceParser;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncOptions;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Parser for Options tag
 * <p>
 * Start tag: 23 (0x17)
 */
public class OptionsParser {

  private static final int TAG_RANGE = 0xf0b;
  private static final int TAG_USERNAME = 0xf1e;
  private static final int TAG_PASSWORD = 0xf1f;
  private static final int TAG_DEEPTRAVERSAL = 0xf17;
  private static final int TAG_REBUILDRESULT = 0xf19;
  private static final int TAG_PICTURE = 0xf21;
  private static final int TAG_RIGHTSMANAGEMENTSUPPORT = 0x1805;
  private static final int TAG_PICTURE_MAX_PICTURES = 0xf1d;
  private static final int TAG_PICTURE_MAX_SIZE = 0xf1b;
  private static final int TAG_BODYPARTPREFERENCE = 0x1119;
  private static final int TAG_BODYPREFERENCE = 0x1105;
  public static final int SYNC_CONFLICT = 0x1B;
  public static final int SYNC_FILTER_TYPE = 0x18;
  public static final int SYNC_TRUNCATION = 0x19;
  public static final int SYNC_MAX_ITEM = 0x28;
  public static final int SYNC_MIME_TRUNCATION = 0x23;
  public static final int SYNC_MIME_SUPPORT = 0x22;

  /**
   * Empty when built through the no-argument constructor, set when built with a FilterType; it is
   * returned unchanged if no FilterType tag appears.
   */
  private final Optional<FilterType> mFilterTypeDefault;

  /**
   * Guice uses this constructor when the injector creates the parser.
   */
  @Inject
  public OptionsParser() {
    mFilterTypeDefault = new Optional<>();
  }

  public OptionsParser(FilterType filterType) {
    mFilterTypeDefault = new Optional<>(filterType);
  }

  /**
   * Parsing the option tag
   *
   * @param asWbxmlParser stream containing options
   * @return SyncOption that contains parameters for Synchronization.
   * @throws IOException
   */
  public SyncOptions getOptions(ASWbxmlParser asWbxmlParser) throws IOException {
    // Starts from the constructor default; a FilterType tag below replaces it.
    Optional<FilterType> filterType = mFilterTypeDefault;
    Optional<Boolean> serverPriority = new Optional<>();
    Optional<Integer> mimeTruncation = new Optional<>();
    Optional<MimeSupport> mimeSupport = new Optional<>();
    Optional<String> classType = new Optional<>();
    Optional<Integer> maxItems = new Optional<>();
    Optional<Integer> truncation = new Optional<>();
    Optional<String> range = new Optional<>();
    Optional<String> userName = new Optional<>();
    Optional<String> password = new Optional<>();
    Optional<Boolean> deepTraversal = new Optional<>();
    Optional<Boolean> rebuildRequest = new Optional<>();
    List<BodyPreference> bodyPreferenceList = new LinkedList<>();

    while (asWbxmlParser.hasNext()) {
      int tag = asWbxmlParser.next();

      // 1 marks the end of the document
      if (tag == 1) {
        break;
      }
      // All other tags are handled only when they carry content, so an empty tag with a listed
      // code leaves its Optional unset.
      if (asWbxmlParser.hasContent() || tag == TAG_DEEPTRAVERSAL || tag == TAG_REBUILDRESULT) {

        switch (tag) {
          case SYNC_CONFLICT:
            // A value of 1 gives true; any other integer gives false.
            serverPriority = new Optional<>(asWbxmlParser.readInt() == 1);
            break;

          case SYNC_FILTER_TYPE:
            filterType = new Optional<>(FilterType.fromInt(asWbxmlParser.readInt()));
            break;

          case SYNC_TRUNCATION:
            // Example: code 3 maps to 0x800, which is 2048.
            truncation = new Optional<>(parseSyncTruncation(asWbxmlParser.readInt()));
            break;

          case SYNC_MIME_SUPPORT:
            mimeSupport = new Optional<>(MimeSupport.fromCode(asWbxmlParser.readInt()));
            break;

          case SYNC_MIME_TRUNCATION:
            // Example: code 2 maps to 0x1400, which is 5120.
            mimeTruncation = new Optional<>(parseMimeTruncation(asWbxmlParser.readInt()));
            break;

          case SYNC_MAX_ITEM:
            maxItems = new Optional<>(asWbxmlParser.readInt());
            break;

          // Class tag
          case 16:
            classType = new Optional<>(asWbxmlParser.readString());
            break;

          case TAG_RANGE:
            range = new Optional<>(asWbxmlParser.readString());
            break;

          case TAG_USERNAME:
            userName = new Optional<>(asWbxmlParser.readString());
            break;

          case TAG_PASSWORD:
            password = new Optional<>(asWbxmlParser.readString());
            break;

          // DeepTraversal and RebuildResult are flags. Their presence, empty or with content, sets
          // true, and any content is not read.
          case TAG_DEEPTRAVERSAL:
            deepTraversal = new Optional<>(true);
            break;

          case TAG_REBUILDRESULT:
            rebuildRequest = new Optional<>(true);
            break;

          case TAG_BODYPREFERENCE:
            // Each BodyPreference tag adds one entry, so several are kept in the order they
            // appear.
            bodyPreferenceList.add(new BodyPreferenceParser().parse(asWbxmlParser));
            break;
        }
      }
    }

    Optional<Integer> rangeFrom = new Optional<>();
    Optional<Integer> rangeTo = new Optional<>();

    if (range.hasValue()) {
      // Example: "0-99" splits into "0" and "99", giving rangeFrom 0 and rangeTo 99. Non-numeric
      // parts make parseInt throw NumberFormatException. A value without a hyphen gives a
      // one-element array, so reading index 1 throws ArrayIndexOutOfBoundsException.
      String[] splitted = range.getValue().split("-");
      rangeFrom = new Optional<>(Integer.parseInt(splitted[0]));
      rangeTo = new Optional<>(Integer.parseInt(splitted[1]));

    }

    Optional<BodyPreferenceAggregator> bodyPreference;
    // An empty list leaves the Optional unset rather than wrapping an aggregator with no
    // preferences.
    if (bodyPreferenceList.isEmpty()) {
      bodyPreference = new Optional<>();
    } else {
      bodyPreference = new Optional<>(new BodyPreferenceAggregator(bodyPreferenceList));
    }

    // Arguments are positional, and several share the type Optional<Integer> or Optional<Boolean>,
    // so swapping two of them would still compile.
    return new SyncOptions(filterType, serverPriority, mimeTruncation, mimeSupport, classType,
        maxItems, truncation, bodyPreference, rangeFrom, rangeTo, userName, password, deepTraversal,
        rebuildRequest);
  }

  /**
   * Turn the syncTruncation integer value into a real number.
   *
   * @param syncTruncation code
   * @return syncTruncation number relative to the code
   */
  private int parseSyncTruncation(int syncTruncation) {
    // Codes 0 to 9 map to sizes, for example 1 to 0x200 (512) and 8 to 0x19000 (102400). Code 9
    // returns -1. Any other code throws a RuntimeException, which escapes getOptions as an
    // unchecked exception.
    switch (syncTruncation) {
      case 0:
        return 0;
      case 1:
        return 0x200;
      case 2:
        return 0x400;
      case 3:
        return 0x800;
      case 4:
        return 0x1400;
      case 5:
        return 0x2800;
      case 6:
        return 0x5000;
      case 7:
        return 0xc800;
      case 8:
        return 0x19000;
      case 9:
        return -1;
      default:
        throw new RuntimeException();
    }
  }

  /**
   * Turn the mimeTruncation integer value into a real number.
   *
   * @param mimeTruncation code
   * @return mimeTruncation relative to the code
   */
  private int parseMimeTruncation(int mimeTruncation) {
    // Codes 0 to 8 map to sizes, for example 1 to 0x1000 (4096), and code 8 returns -1. Unlike
    // parseSyncTruncation, other codes do not throw.
    switch (mimeTruncation) {
      case 0:
        return 0;
      case 1:
        return 0x1000;
      case 2:
        return 0x1400;
      case 3:
        return 0x1C00;
      case 4:
        return 0x2800;
      case 5:
        return 0x5000;
      case 6:
        return 0xC800;
      case 7:
        return 0x19000;
      case 8:
        return -1;
    }
    // Codes outside 0 to 8 come back unchanged, for example 12 returns 12.
    return mimeTruncation;
  }
}
