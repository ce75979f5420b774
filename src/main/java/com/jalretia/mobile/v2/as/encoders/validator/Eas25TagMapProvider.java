/*
 * Derives the EAS_25 map, the most restricted one here. It starts from the complete map, marks
 * long tag lists invalid in ten namespaces, including most of Provision and Search, and removes
 * namespace 17 and namespaces 19 through 24.
 */
package com.jalretia.mobile.v2.as.encoders.validator;

public class Eas25TagMapProvider {

    public static TagMap createTagMap(){
        // Each tag below must fall within 5 to size+5 of its namespace, or addInvalidTags throws
        // while this class is being set up.
        TagMap tagMap = CompleteTagMapProvider.createValidAndCompleteEasMap();

        //AirSync
        tagMap.addInvalidTags(0, 36, 37, 38, 39, 40, 41);

        //Contacts
        tagMap.addInvalidTags(1, 61, 62);

        //Email
        tagMap.addInvalidTags(2, 27, 28, 58, 59, 60, 61, 62, 63);

        //Calendar
        tagMap.addInvalidTags(4, 41, 42, 51, 52, 53, 54, 55, 56, 57, 58, 59);

        //MeetingResponse
        tagMap.addInvalidTags(8, 14);

        //Tasks
        tagMap.addInvalidTags(9, 34, 35, 36, 37, 38);

        //Resolve recipient
        tagMap.addInvalidTags(10, 22, 23, 24, 25, 26, 27, 28, 29);

        //Search
        tagMap.addInvalidTags(15, 17, 18, 19, 20, 21, 23, 24, 25, 26, 27, 30, 31, 32, 33, 34, 35);

        //Provision
        tagMap.addInvalidTags(14, 13, 14, 15, 16, 17, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
                              30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47,
                              48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58);

        //GAL
        tagMap.addInvalidTags(16, 16, 17, 18);

        //AirSyncBase
        tagMap.addInvalidNamespace(17);
        //DocumentLibrary
        tagMap.addInvalidNamespace(19);
        //ItemOperations
        tagMap.addInvalidNamespace(20);
        //ComposeMail
        tagMap.addInvalidNamespace(21);
        //Email2
        tagMap.addInvalidNamespace(22);
        //Notes
        tagMap.addInvalidNamespace(23);
        //RightsManagement
        tagMap.addInvalidNamespace(24);

        // The returned map accepts no tag in any removed namespace, because TagMap.isValid returns
        // false when the namespace lookup fails.
        return tagMap;
    }
}
