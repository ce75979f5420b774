/*
 * Reads a search And group into a SearchAndQuery of six optional criteria. getAnd consumes child
 * elements until the group ends. It reads the text fields directly and hands the LessThan and
 * GreaterThan date bounds to the injected SearchDateSelectionParser, which reads those elements
 * from the same stream.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.commands.Optional;

import java.io.IOException;

@Singleton
public class SearchAndParser {
    @Inject
    public SearchAndParser(SearchDateSelectionParser searchDateSelectionParser) {
        mSearchDateSelectionParser = searchDateSelectionParser;
    }

    /**
     * QueryParser calls this once per And element. Criteria that were never sent stay empty
     * Optionals, and a repeated criterion overwrites the earlier one.
     */
    public SearchAndQuery getAnd(ASWbxmlParser parser) throws IOException {
        Optional<String> freeText = new Optional<String>();
        Optional<String> lClass = new Optional<String>();
        Optional<String> collectionId = new Optional<String>();
        Optional<String> conversationId = new Optional<String>();
        Optional<GreaterQuery> greaterThan = new Optional<>();
        Optional<LessQuery> lessThan = new Optional<>();

        while (parser.hasNext()) {
            int tag = parser.next();
            // end of the current element
            if (tag == 1) {
                break;
            }

            // Tags other than these six match no case and are skipped without logging.
            switch (tag) {
                case FREE_TEXT:
                    freeText = new Optional<String>(parser.readString());
                    break;
                case CLASS:
                    lClass = new Optional<String>(parser.readString());
                    break;
                case COLLECTION_ID:
                    collectionId = new Optional<String>(parser.readString());
                    break;
                case CONVERSATION_ID:
                    conversationId = new Optional<String>(parser.readString());
                    break;
                case LESS_THAN:
                    // Each bound has its own parse method, so a group may carry either bound, both
                    // or neither.
                    lessThan = new Optional<LessQuery>(mSearchDateSelectionParser.parseLess(parser));
                    break;
                case GREATER_THAN:
                    greaterThan = new Optional<GreaterQuery>(mSearchDateSelectionParser.parseGreater(parser));
                    break;
            }
        }

        return new SearchAndQuery(freeText, lClass, collectionId, conversationId, greaterThan, lessThan);
    }

    private final SearchDateSelectionParser mSearchDateSelectionParser;

    // Search
    private static final int FREE_TEXT = 3861; // 0x0F15
    private static final int CLASS = 16;
    private static final int COLLECTION_ID = 18;
    private static final int CONVERSATION_ID = 3872; // 0x0F20
    private static final int GREATER_THAN = 3867; // 0x0F1B

    private static final int LESS_THAN = 3866; // 0x0F1A

}
