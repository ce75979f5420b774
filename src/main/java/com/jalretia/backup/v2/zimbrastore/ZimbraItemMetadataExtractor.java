/*
 * Builds an item's backup metadata from a loaded item object. The state contains the digest when
 * present, the type name, the encoded ZimbraMetadata built from the item's attribute map with some
 * fields stripped, and a start timestamp. It is wrapped as a single state keyed by account id and
 * item id. The keys and the stripping steps match ZimbraItemDbMetadataExtractor, which builds the
 * same layout from a database row.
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

import org.openzal.zal.Item;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class ZimbraItemMetadataExtractor implements MetadataExtractor {
    public static final String METADATA = "metadata";
    public static final String DIGEST = "digest";

    private final Item mMailItem;
    private final Clock mClock;

    public ZimbraItemMetadataExtractor(Item mailItem) {
        this(mailItem, ActualClock.sInstance);
    }

    public ZimbraItemMetadataExtractor(Item mailItem, Clock clock) {
        mMailItem = mailItem;
        mClock = clock;
    }

    @Override
    public Metadata getMetadata(ExceptionReceiver exceptionReceiver) throws ZimbraException {
        Container metadataContainer = new ContainerImpl();
        String digest = mMailItem.getDigest();
        if( digest != null )
        {
            metadataContainer.putString(DIGEST, digest);
        }
        metadataContainer.putString("type", Item.getNameForType(mMailItem.getType()) );

        // Unlike the database extractor, the metadata is built in one step from the item's
        // attribute map rather than field by field.
        ZimbraMetadata zimbraMetadata = new ZimbraMetadata(mMailItem.getAttrsMap());
        zimbraMetadata = zimbraMetadata.stripIndexId().stripFolderSize().stripMeta();

        // Only type 1 loses its unread count as well.
        if( mMailItem.getType() == 1 )
        {
            zimbraMetadata = zimbraMetadata.stripUnreadCount();
        }

        metadataContainer.putString(METADATA, zimbraMetadata.encode());
        metadataContainer.putLong("start_date", mClock.now());

        MetadataState metadataState = new MetadataStateImpl(metadataContainer);
        // The account id is reached through the item's mailbox, giving keys of the form
        // "<accountId>/<itemId>".
        return new MetadataImpl(mMailItem.getMailbox().getAccount().getId() + "/" + mMailItem.getId(),  Collections.singletonList(metadataState));
    }
}
