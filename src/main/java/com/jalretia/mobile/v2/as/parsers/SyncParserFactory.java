/*
 * Declares a factory that builds a SyncParser from a collection type provider and an options
 * parser.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.parsers.syncutil.CollectionTypeProvider;

public interface SyncParserFactory {
    SyncParser create(CollectionTypeProvider collectionTypeProvider, OptionsParser optionsParser);
}
