/*
 * Read-only snapshot of one Sync collection from the old device caches, restored by Java
 * deserialization; no method here assigns a field.
 */
package com.jalretia.mobile.types;

import java.io.Serializable;

/**
 * A Sync collection in the old device caches.
 */
public class SyncObjectCollection implements Serializable
{
    /**
     * Keeping this UID and the field names lets old cache entries deserialize: a changed UID makes
     * reading them fail, and a renamed field comes back as its default.
     */
    private static final long serialVersionUID = 1L;

    private String            mSyncKey;
    private String            mRawClass;
    private String            mCollectionId;
    private boolean           mDeletesAsMoves;
    private boolean           mGetChanges;
    private Integer           mWindowSize;
    private SyncObjectOptions mOptions;
    private boolean           mConversationMode;

    public String getSyncKey()
    {
        return mSyncKey;
    }

    public String getRawClass()
    {
        return mRawClass;
    }

    public String getCollectionId()
    {
        return mCollectionId;
    }

    public boolean getDeletesAsMoves()
    {
        return mDeletesAsMoves;
    }

    public boolean isGetChanges()
    {
        return mGetChanges;
    }

    public Integer getWindowSize()
    {
        return mWindowSize;
    }

    public SyncObjectOptions getOptions()
    {
        return mOptions;
    }

    public boolean getConversationMode()
    {
        return mConversationMode;
    }
}
