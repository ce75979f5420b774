/*
 * Derives the EAS_141 map from a copy of the complete map by marking a short list of tags invalid
 * in seven namespaces. Every namespace is kept.
 */
package com.jalretia.mobile.v2.as.encoders.validator;

public class Eas141TagMapProvider {

    public static TagMap createTagMap(){
        // Eas140TagMapProvider builds on this result, so tags added here also become invalid for
        // that version.
        TagMap tagMap = CompleteTagMapProvider.createValidAndCompleteEasMap();

        //AirSync
        tagMap.addInvalidTags(0, 25);

        //Calendar
        tagMap.addInvalidTags(4, 11, 12);

        //Contacts
        tagMap.addInvalidTags(1, 9, 10, 11);

        //Email
        tagMap.addInvalidTags(2,  5, 6, 7, 8, 9, 10, 12, 13, 14, 16, 54, 55, 56);

        //ItemEstimate
        tagMap.addInvalidTags(6, 9);

        //Tasks
        tagMap.addInvalidTags(9, 5, 6, 7);

        //FolderHierarchy
        tagMap.addInvalidTags(7, 5, 6);

        return tagMap;
    }
}
