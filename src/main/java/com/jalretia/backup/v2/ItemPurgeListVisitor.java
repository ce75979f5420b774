/*
 * Sorts visited backup items into purge and keep. An item whose most recent selected state is a
 * deletion that started at or before the cutoff goes onto the item purge list, and its digests go
 * to the purge digest list. Every other item has its digests sent to the white digest list.
 */
package com.jalretia.backup.v2;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ItemPurgeListVisitor extends BackupItemVisitor {

    private final PurgeDigestList mPurgeDigestList;
    private final ItemPurgeList mPurgeItemList;
    private final PurgeDigestList mWhiteDigestList;
    private final long mDayAgo;

    /**
     * The white digest list comes first here, before the purge digest list.
     */
    public ItemPurgeListVisitor(
            PurgeDigestList whiteDigestList,
            PurgeDigestList purgeDigestList,
            ItemPurgeList purgeItemsList,
            long sdayAgo
    ) {
        mPurgeDigestList = purgeDigestList;
        mWhiteDigestList = whiteDigestList;
        mDayAgo = sdayAgo;
        mPurgeItemList = purgeItemsList;
    }

    @Override
    public void _visit( @NotNull BackupItem entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
    {
        if(entry.isDeletedMostRecentInSelectedState()) {
            MostRecentDateSelector mostRecentDateSelector = new MostRecentDateSelector();
            List<MetadataState> states = entry.getMetadata().get(mostRecentDateSelector);
            // Only the first state returned by the most-recent selector is checked: with a cutoff
            // of 1000, a start of 1000 is purged and a start of 1001 is kept.
            if ((states.get(0)).getStart() <= mDayAgo) {
                mPurgeItemList.append(entry.getId());
                appendDigestsToList( entry, contentAccessorFactory, mPurgeDigestList );
            } else {
                appendDigestsToList( entry, contentAccessorFactory, mWhiteDigestList );
            }
        } else {
            appendDigestsToList( entry, contentAccessorFactory, mWhiteDigestList );
        }
    }
}
