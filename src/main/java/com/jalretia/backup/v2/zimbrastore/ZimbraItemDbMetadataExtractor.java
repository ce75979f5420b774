/*
 * Builds an item's backup metadata from its database row rather than a loaded item object. Fields
 * of FullItemInfo are copied into a ZimbraMetadata, some are stripped, and the encoded form is
 * stored under "metadata". Alongside it go the digest, the type name and a start timestamp. The
 * result is a single state keyed by the given ZimbraId and the item id joined with a slash.
 */
package com.jalretia.backup.v2.zimbrastore;

import com.jalretia.backup.v2.Metadata;
import com.jalretia.backup.v2.MetadataExtractor;
import com.jalretia.backup.v2.MetadataImpl;
import com.jalretia.backup.v2.MetadataState;
import com.jalretia.backup.v2.MetadataStateImpl;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Collections;

import org.openzal.zal.FullItemInfo;
import org.openzal.zal.Item;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class ZimbraItemDbMetadataExtractor implements MetadataExtractor {

    private static final String METADATA = "metadata";
    private static final String DIGEST = "digest";

    private final FullItemInfo mFullItemInfo;
    private final ZimbraId mZimbraId;
    private final Clock mClock;

    public ZimbraItemDbMetadataExtractor(FullItemInfo fullItemInfo, ZimbraId zimbraId, Clock clock) {
        mFullItemInfo = fullItemInfo;
        mZimbraId = zimbraId;
        mClock = clock;
    }

    public ZimbraItemDbMetadataExtractor(FullItemInfo fullItemInfo, ZimbraId zimbraId) {
        this(fullItemInfo,zimbraId, ActualClock.sInstance);
    }

    @Override
    public Metadata getMetadata(ExceptionReceiver exceptionReceiver) throws Exception {
        Container metadataContainer = new ContainerImpl();
        ZimbraMetadata zimbraMetadata = new ZimbraMetadata();

        // The digest key is written only when a digest exists, so readers must handle its absence.
        if( mFullItemInfo.blobDigest != null )
        {
            metadataContainer.putString(DIGEST, mFullItemInfo.blobDigest);
        }

        // The type is stored by name, converted from the numeric type through Item.getNameForType.
        metadataContainer.putString("type", Item.getNameForType(mFullItemInfo.type) );

        zimbraMetadata.setMetadataVersion();
        zimbraMetadata.setId(mFullItemInfo.itemId);
        zimbraMetadata.setType(mFullItemInfo.type);
        // With no parent (-1) and type 5 or 16, the parent id becomes the negated item id; e.g.
        // item 257 gets parent -257.
        if( mFullItemInfo.parentId == -1 && (mFullItemInfo.type == 5 || mFullItemInfo.type == 16) )
        {
            zimbraMetadata.setParentId( -mFullItemInfo.itemId );
        }
        else
        {
            zimbraMetadata.setParentId( mFullItemInfo.parentId );
        }
        zimbraMetadata.setFolderId( mFullItemInfo.folderId );
        zimbraMetadata.setIndexId( mFullItemInfo.indexId );
        // Zero or negative IMAP ids become -1; e.g. 0 gives -1 and 42 stays 42.
        zimbraMetadata.setImapId( mFullItemInfo.imapId <= 0 ? -1 : mFullItemInfo.imapId );
        zimbraMetadata.setDate( mFullItemInfo.date );
        zimbraMetadata.setSize( mFullItemInfo.size );
        zimbraMetadata.setLocator( mFullItemInfo.locator );
        zimbraMetadata.setBlobDigest( mFullItemInfo.blobDigest );
        zimbraMetadata.setUnreadCount( mFullItemInfo.unreadCount );
        zimbraMetadata.setFlags( mFullItemInfo.flags );
        zimbraMetadata.setTags( mFullItemInfo.tags );
        zimbraMetadata.setSubject( mFullItemInfo.subject );
        zimbraMetadata.setName( mFullItemInfo.name );
        zimbraMetadata.setMetadata( mFullItemInfo.metadata );
        // The row's sequence value is stored as the mod-metadata number.
        zimbraMetadata.setModMetadata( mFullItemInfo.sequence );
        zimbraMetadata.setDateChanged( mFullItemInfo.dateChanged );
        zimbraMetadata.setModContent( mFullItemInfo.modContent );

        // Stripping happens only after every field is set, so it acts on the complete set of
        // values.
        zimbraMetadata = zimbraMetadata.stripIndexId().stripFolderSize().stripMeta();

        // Only type 1 also has its unread count stripped, the same rule that
        // ZimbraItemMetadataExtractor applies.
        if( mFullItemInfo.type == 1 )
        {
            zimbraMetadata = zimbraMetadata.stripUnreadCount();
        }

        metadataContainer.putString(METADATA, zimbraMetadata.encode() );
        metadataContainer.putLong("start_date", mClock.now());

        MetadataState metadataState = new MetadataStateImpl(metadataContainer);
        // The key has the form "<ZimbraId>/<itemId>"; e.g. item 257 ends in "/257".
        return new MetadataImpl(mZimbraId.toString() + "/" + mFullItemInfo.itemId,  Collections.singletonList(metadataState));
    }
}
