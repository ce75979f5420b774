/*
 * Derives the EAS_140 map by layering extra restrictions on the EAS_141 map instead of on the
 * complete one. Every tag this version rejects is therefore the union of the two lists.
 */
package com.jalretia.mobile.v2.as.encoders.validator;

public class Eas140TagMapProvider {

    public static TagMap createTagMap(){
        // Tags already marked by Eas141TagMapProvider must not appear below, since a repeat throws
        // "tag added twice".
        TagMap tagMap = Eas141TagMapProvider.createTagMap();

        //AirSyncBase
        tagMap.addInvalidTags(17, 25, 26, 27);

        //Calendar
        tagMap.addInvalidTags(4, 57, 58, 59);

        //MeetingResponse
        tagMap.addInvalidTags(8, 14);

        //Settings
        tagMap.addInvalidTags(18, 35, 36, 37, 38, 39, 40, 41, 43);

        //Email2
        tagMap.addInvalidTags(22, 17, 18, 19);

        //ResolveRecipients
        tagMap.addInvalidTags(10, 26, 27, 28, 29);

        //Search
        tagMap.addInvalidTags(15, 33, 34, 35);

        //Tasks
        tagMap.addInvalidTags(9, 38);

        //GAL
        tagMap.addInvalidTags(16, 16, 17, 18);

        //ComposeMail
        tagMap.addInvalidTags(21, 19);

        //Rights Management
        tagMap.addInvalidNamespace(24);

        return tagMap;
    }
}
