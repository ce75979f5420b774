/*
 * Builds, once when the class loads, a master tag map in which every namespace number from 0 to 24
 * except 3 is registered with a size equal to the length of its StrTags table. A few tags are also
 * marked invalid in this shared map. Callers never receive the shared map itself, only a deep
 * copy, so each version provider can mark more tags or drop whole namespaces without changing the
 * master or the other versions.
 */
package com.jalretia.mobile.v2.as.encoders.validator;

import com.jalretia.mobile.v2.as.xml.StrTags;

public class CompleteTagMapProvider {
    /**
     * Returns a fresh duplicate on each call, so edits made by one provider never show up in
     * another provider's map.
     */
    public static TagMap createValidAndCompleteEasMap() {
        return sTagMap.duplicate();
    }

    /**
     * Declared above the static block because static initialisers run in text order, so the map
     * must exist before the block fills it.
     */
    private static TagMap sTagMap = new TagMap();
    static {
        // With size n, TagMap accepts tags 5 through n+5 in that namespace. Namespace 3 is never
        // added, so every tag in it is rejected.
        sTagMap.addNamespace(0, StrTags.TAG_TABLE_AIRSYNC.length);
        sTagMap.addNamespace(1,  StrTags.TAG_TABLE_CONTACTS.length);
        sTagMap.addNamespace(2, StrTags.TAG_TABLE_EMAIL.length);
        sTagMap.addNamespace(4, StrTags.TAG_TABLE_CALENDAR.length);
        sTagMap.addNamespace(5, StrTags.TAG_TABLE_MOVE.length);
        sTagMap.addNamespace(6, StrTags.TAG_TABLE_ITEM_ESTIMATE.length);
        sTagMap.addNamespace(7, StrTags.TAG_TABLE_FOLDER_HIERARCHY.length);
        sTagMap.addNamespace(8, StrTags.TAG_TABLE_MEETING_RESPONSE.length);
        sTagMap.addNamespace(9, StrTags.TAG_TABLE_TASKS.length);
        sTagMap.addNamespace(10, StrTags.TAG_TABLE_RESOLVE_RECIPIENTS.length);
        sTagMap.addNamespace(11, StrTags.TAG_TABLE_VALIDATE_CERT.length);
        sTagMap.addNamespace(12, StrTags.TAG_TABLE_CONTACTS2.length);
        sTagMap.addNamespace(13, StrTags.TAG_TABLE_PING.length);
        sTagMap.addNamespace(14, StrTags.TAG_TABLE_PROVISION.length);
        sTagMap.addNamespace(15, StrTags.TAG_TABLE_SEARCH.length);
        sTagMap.addNamespace(16, StrTags.TAG_TABLE_GAL.length);
        sTagMap.addNamespace(17, StrTags.TAG_TABLE_AIR_SYNC_BASE.length);
        sTagMap.addNamespace(18, StrTags.TAG_TABLE_SETTINGS.length);
        sTagMap.addNamespace(19, StrTags.TAG_TABLE_DOCUMENT_LIBRARY.length);
        sTagMap.addNamespace(20, StrTags.TAG_TABLE_ITEM_OPERATIONS.length);
        sTagMap.addNamespace(21, StrTags.TAG_TABLE_COMPOSE_MAIL.length);
        sTagMap.addNamespace(22, StrTags.TAG_TABLE_EMAIL2.length);
        sTagMap.addNamespace(23, StrTags.TAG_TABLE_NOTES.length);
        sTagMap.addNamespace(24, StrTags.TAG_TABLE_RIGHTS_MANAGEMENT.length);
        // These marks are copied into every version map, so a provider adding the same tag again
        // would throw "added twice".
        sTagMap.addInvalidTags(0, 31);

        sTagMap.addInvalidTags(2, 11);
        sTagMap.addInvalidTags(4, 43, 44, 45, 46, 47, 48, 49);
        sTagMap.addInvalidTags(7, 11, 13);
        sTagMap.addInvalidTags(8, 13);
        sTagMap.addInvalidTags(14, 18);
        sTagMap.addInvalidTags(15, 6, 22, 28, 29);
        sTagMap.addInvalidTags(21, 10);
    }
}
