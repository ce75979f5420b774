/*
 * Read-only folder id and folder class, restored from the old device caches by Java
 * deserialization.
 */
package com.jalretia.mobile.types;

import java.io.Serializable;

/**
 * A folder of a Ping in the old device caches.
 */
public class SyncObjectFolder implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String mId;
    private String mFolderClass;

    public String getId()
    {
        return mId;
    }

    public String getFolderClass()
    {
        return mFolderClass;
    }
}
