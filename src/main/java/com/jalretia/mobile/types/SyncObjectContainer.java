/*
 * Read-only cached list, restored by deserialization and handed out untyped as Object by getValue.
 */
package com.jalretia.mobile.types;

import java.io.Serializable;
import java.util.List;

/**
 * A list of values in the old device caches (the folders of a Ping).
 */
public class SyncObjectContainer implements Serializable
{
    private static final long serialVersionUID = 1L;

    private List<Object> mValue;

    /**
     * Callers must cast the result to List to use it.
     */
    public Object getValue()
    {
        return mValue;
    }
}
