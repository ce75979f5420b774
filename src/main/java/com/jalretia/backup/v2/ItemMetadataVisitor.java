/*
 * Adapter that turns each visited Metadata into a BackupItem keyed by the id parsed from the
 * metadata. It forwards the item to the wrapped item visitor unless the filter excludes it.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.filters.FilterPassAll;

import org.openzal.zal.ZimbraItemId;
import org.openzal.zal.lib.Filter;

public class ItemMetadataVisitor extends AbstractAsyncVisitor<Metadata> implements MetadataVisitor {

    final private AbstractAsyncVisitor<BackupItem> mVisitor;
    final private Filter<BackupItem> mMetadataFilter;
    private ZimbraItemId mItemId = null;

    public ItemMetadataVisitor(ZimbraItemId itemId, AbstractAsyncVisitor<BackupItem> visitor) {
        // With FilterPassAll, every item is forwarded.
        this(visitor, new FilterPassAll());
        mItemId = itemId;
    }

    public ItemMetadataVisitor(AbstractAsyncVisitor<BackupItem> visitor, Filter<BackupItem> metadataFilter) {
        mVisitor = visitor;
        mMetadataFilter = metadataFilter;
    }

    @Override
    public void _visit(Metadata entry, ContentAccessorFactory fileProducer, ReadInfo readInfo) throws Exception {
        ZimbraItemId zimbraItemId = ZimbraItemId.fromString(entry.getId());
        BackupItem backupItem = new BackupItemImpl(zimbraItemId, entry);
        // When filterOut returns true, the item is dropped and nothing else is done with it.
        if(!mMetadataFilter.filterOut(backupItem)) {
            mVisitor.visit(backupItem, fileProducer, readInfo);
        }
    }
}
