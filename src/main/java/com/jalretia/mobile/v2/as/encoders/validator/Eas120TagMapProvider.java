/*
 * Builds the validator's tag map for protocol 12.0 by subtracting from the complete map. Every
 * addInvalidTags call names a code page first and then tokens on that page. For example, (0, 25,
 * 36, ...) marks AirSync tokens 25 and 36 to 41. In (16, 16, 17, 18) the first 16 is the GAL page
 * and the second is a token, so it marks tokens 16, 17 and 18 on page 16. Pages 21 to 24 are
 * dropped whole rather than token by token.
 */
package com.jalretia.mobile.v2.as.encoders.validator;

/**
 * Has no fields; all the work happens in the static createTagMap.
 */
public class Eas120TagMapProvider {

    /**
     * Starts from the complete map, so every tag missing in this version is listed here. Repeating
     * a tag the base already marks throws. Namespaces 21 to 24 are removed last, because marking
     * tags in a removed namespace would throw.
     */
    public static TagMap createTagMap(){
        // Every call below changes this one map in place before it is returned.
        TagMap tagMap = CompleteTagMapProvider.createValidAndCompleteEasMap();

        //AirSync: Wait, Limit and Partial come with 12.1
        tagMap.addInvalidTags(0, 25, 36, 37, 38, 39, 40, 41);

        //Provision: the policies from AllowStorageCard on come with 12.1
        tagMap.addInvalidTags(14, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42,
                              43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58);

        //AirSyncBase
        tagMap.addInvalidTags(17, 24, 25, 26, 27);

        //Resolve recipients
        tagMap.addInvalidTags(10, 22, 23, 24, 25, 26, 27, 28, 29);

        //Calendar
        tagMap.addInvalidTags(4, 11, 12, 51, 52, 53, 54, 55, 56, 57, 58, 59);

        //ItemOperations
        tagMap.addInvalidTags(20, 22, 23, 24, 25);

        //Settings
        tagMap.addInvalidTags(18, 33, 34, 35, 36, 37, 38, 39, 40, 41, 43);

        //Search
        tagMap.addInvalidTags(15, 32, 33, 34, 35);

        //Contacts
        tagMap.addInvalidTags(1, 9, 10, 11, 61, 62);

        //Email
        tagMap.addInvalidTags(2, 5, 6, 7, 8, 9, 10, 12, 13, 14, 16, 27, 28, 54, 55, 56, 63);

        //Tasks
        tagMap.addInvalidTags(9, 5, 6, 7, 36, 37, 38);

        //MeetingResponse
        tagMap.addInvalidTags(8, 14);

        //GAL
        tagMap.addInvalidTags(16, 16, 17, 18);

        //Namespaces that aren't allowed here
        tagMap.addInvalidNamespace(21);
        tagMap.addInvalidNamespace(22);
        tagMap.addInvalidNamespace(23);
        tagMap.addInvalidNamespace(24);

        return tagMap;
    }
}
