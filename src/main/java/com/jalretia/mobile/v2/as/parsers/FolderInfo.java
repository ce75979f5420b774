/*
 * Immutable pair of a folder's item id string and item type, built by Jackson from the "itemId"
 * and "itemType" properties. Equality and hash code both use the id and the type, so two infos
 * with the same id but different types differ.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.ItemType;
import com.jalretia.mobile.v2.engine.ItemId;

import org.jetbrains.annotations.NotNull;

public class FolderInfo
{
    private final String mItemId;
    private final ItemType mItemType;

    @JsonCreator
    public FolderInfo(@JsonProperty("itemId") String aItemId,
                      @JsonProperty("itemType") @NotNull ItemType aItemType)
    {
        mItemId = aItemId;
        mItemType = aItemType;
    }

    public String getItemId()
    {
        return mItemId;
    }

    public ItemType getItemType()
    {
        return mItemType;
    }

    /**
     * Converts the stored string with ItemId.fromString on each call; nothing is cached.
     */
    public ItemId toItemId()
    {
        return ItemId.fromString(mItemId);
    }

    @Override
    public boolean equals(Object aO)
    {
        if (this == aO)
            return true;
        if (aO == null || getClass() != aO.getClass())
            return false;

        FolderInfo that = (FolderInfo) aO;

        if (!mItemId.equals(that.mItemId))
            return false;
        if (mItemType != that.mItemType)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = mItemId.hashCode();
        // Combines the two fields with the usual factor 31, consistent with equals using the same
        // fields.
        result = 31 * result + mItemType.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        return "FolderInfo{" +
            "mItemId='" + mItemId + '\'' +
            ", mItemType=" + mItemType +
            '}';
    }
}
