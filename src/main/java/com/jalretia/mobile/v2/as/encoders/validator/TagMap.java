/*
 * Records, per namespace number, the highest tag allowed (its size) and a list of tags explicitly
 * disallowed. isValid accepts a tag only when its namespace is present, the tag lies between 5 and
 * size+5, and the tag is not listed. Removing a namespace rejects all its tags.
 */
package com.jalretia.mobile.v2.as.encoders.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagMap {

    public TagMap(){ }

    /**
     * Deep copy: each NamespaceMap gets its own invalid-tag list, so later marks on the copy leave
     * the source unchanged.
     */
    public TagMap duplicate(){
        TagMap tagMap = new TagMap();
        for (Map.Entry<Integer, NamespaceMap> entry : mNamespaceMap.entrySet()){
            tagMap.mNamespaceMap.put(entry.getKey(), entry.getValue().duplicate());
        }
        return tagMap;
    }

    /**
     * Inner class, so every instance belongs to an enclosing TagMap.
     */
    class NamespaceMap{
        NamespaceMap(int size) {
            mSize = size;
            mInvalidTags = new ArrayList<Integer>(16);
        }
        NamespaceMap(int size, ArrayList<Integer> invalidTags){
            mSize = size;
            mInvalidTags = invalidTags;
        }

        NamespaceMap duplicate(){
            return new NamespaceMap(mSize, new ArrayList<Integer>(mInvalidTags));
        }

        int mSize;
        List<Integer> mInvalidTags;

        /**
         * With mSize 10, tags 5 through 15 pass the range test, and 4 and 16 fail it.
         */
        public boolean isValid(int tag){
            return (tag-5 <= mSize && tag >= 5) && !mInvalidTags.contains(tag);
        }
    }
    private Map<Integer, NamespaceMap> mNamespaceMap = new HashMap<Integer, NamespaceMap>();

    /**
     * Removes the namespace entry, so afterwards isValid is false for all its tags and
     * addInvalidTags cannot target it.
     */
    public void addInvalidNamespace(int namespace){
        mNamespaceMap.remove(namespace);
    }


    /**
     * The namespace must already be present.
     */
    public void addInvalidTags(int namespace, int... tags){
        NamespaceMap nMap =  mNamespaceMap.get(namespace);
        for (int tag : tags){
            // Uses the same bounds as NamespaceMap.isValid, so only tags that would otherwise be
            // accepted can be marked.
            if (tag-5 > nMap.mSize || tag < 5){
                throw new RuntimeException("invalid tag "+tag);
            }
            // A duplicate mark is treated as a setup error rather than ignored.
            if (nMap.mInvalidTags.contains(tag)){
                throw new RuntimeException("tag "+tag+" added twice");
            }
            nMap.mInvalidTags.add(tag);
        }
    }

    public void addNamespace(int namespace, int size){
        NamespaceMap namespaceMap = new NamespaceMap(size);
        mNamespaceMap.put(namespace, namespaceMap);
    }

    /**
     * An unknown or removed namespace yields false instead of an exception.
     */
    public boolean isValid(int namespace, int tag){
        NamespaceMap nMap = mNamespaceMap.get(namespace);
        if (nMap == null){
            return false;
        }
        return nMap.isValid(tag);
    }
}
