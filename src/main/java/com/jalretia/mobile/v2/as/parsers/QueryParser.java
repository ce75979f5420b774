/*
 * Reads a search Query element from the shared WBXML stream into a Query holding at most one And
 * group and one EqualTo condition. It loops over child elements until the element ends, handing
 * each to the injected sub-parser that reads it.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

@Singleton
public class QueryParser {
    private final SearchAndParser mSearchAndParser;
    private final SearchEqualToParser mSearchEqualToParser;


    @Inject
    public QueryParser(SearchAndParser searchAndParser,
                       SearchEqualToParser searchEqualToParser){
        mSearchAndParser = searchAndParser;
        mSearchEqualToParser = searchEqualToParser;
    }

    public Query parse(ASWbxmlParser parser) throws IOException {

        SearchAndQuery searchAndQuery = null;
        SearchEqualTo equalTo = null;

        while (parser.hasNext()) {

            int tag = parser.next();

            // end of the current element
            if (tag == 1) {
                break;
            }

            // Only the first And and the first EqualTo are kept. Later ones are still parsed so
            // that their children are consumed and the stream stays aligned. Example: And, And,
            // EqualTo keeps the first And and the EqualTo.
            switch (tag) {
                case TAG_AND:
                    if (searchAndQuery == null)
                        searchAndQuery = mSearchAndParser.getAnd(parser);
                    else
                        mSearchAndParser.getAnd(parser);
                    break;
                case TAG_EQUALS_TO:
                    if (equalTo == null)
                        equalTo = mSearchEqualToParser.parse(parser);
                    else
                        mSearchEqualToParser.parse(parser);
                    break;

            }
        }

        // A part that never appeared reaches Query as null.
        return new Query(searchAndQuery, equalTo);
    }


    // Search
    private static final int TAG_EQUALS_TO = 3857; // 0x0F11
    private static final int TAG_AND = 3859; // 0x0F13
}
