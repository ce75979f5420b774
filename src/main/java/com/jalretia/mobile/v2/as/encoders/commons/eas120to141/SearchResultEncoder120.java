/*
 * Writes the identifying fields of one search result as sibling tags, in the order CLASS, LONGID,
 * COLLECTION_ID. Each tag is written only when its optional value is present, so a result with
 * none of them writes nothing. The class value is written as its toString() text. The class keeps
 * no state, so one Guice @Singleton instance can serve every call.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas120to141;

import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.SearchResultEncoder;
import com.jalretia.mobile.v2.as.events.SearchStoreResultEvent;

import java.io.IOException;

@Singleton
public class SearchResultEncoder120 implements SearchResultEncoder {

    private static final int CLASS = 16;
    private static final int LONGID = 3864;
    private static final int COLLECTION_ID = 18;

    @Override
    public void encode(AsWriter writer, SearchStoreResultEvent result)
        throws IOException {
        if (result.getClassType().hasValue()) {
            writer.writeTagWithContent(CLASS,
                result.getClassType().getValue().toString());
        }
        if (result.getLongId().hasValue()) {
            writer.writeTagWithContent(LONGID, result.getLongId().getValue());
        }
        if (result.getCollectionId().hasValue()) {
            writer.writeTagWithContent(COLLECTION_ID,
                result.getCollectionId().getValue());
        }
    }
}
