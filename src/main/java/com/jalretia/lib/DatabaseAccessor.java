/*
 * Builds iterators over a mailbox's items by pairing a query executor with a result-set parser
 * inside a DbPrefetchIterator that reads fetchSize rows per batch. On version 8 and later, tags
 * are read from the mailbox's item list through the in-memory tag iterators below, and the
 * tag-aware methods either combine those with the database rows or return them instead. The
 * injected connection provider is handed to every executor and is also used directly by
 * getConnection and getAllMailboxIds. The anonymous tag iterators are read-only.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToObtainDBConnectionError;
import com.jalretia.lib.filters.FilterNewerItemInfo;
import com.jalretia.lib.filters.FilteredIterator;
import com.jalretia.mobile.v2.engine.itemprovider.DbLenientPrefetchIterator;
import com.jalretia.mobile.v2.engine.itemprovider.DbPrefetchIterator;
import com.jalretia.mobile.v2.engine.itemprovider.FullItemInfoDbParser;
import com.jalretia.mobile.v2.engine.itemprovider.ItemInfoDbParser;
import com.jalretia.mobile.v2.engine.itemprovider.ItemInfoWithType;
import com.jalretia.mobile.v2.engine.itemprovider.ItemInfoWithTypeDbParser;
import com.jalretia.mobile.v2.engine.itemprovider.ModifiedAndNewItemsFolderQueryExecutor;
import com.jalretia.mobile.v2.engine.itemprovider.PlacedItemInfoDbParser;
import com.jalretia.mobile.v2.engine.itemprovider.QueryExecutor;
import com.jalretia.mobile.v2.engine.itemprovider.ResultSetParser;
import com.jalretia.mobile.v2.engine.itemprovider.TombstoneDbParser;
import com.jalretia.mobile.v2.engine.itemprovider.TombstoneInfo;
import com.jalretia.mobile.v2.engine.itemprovider.TombstoneIteratorProxy;
import com.jalretia.mobile.v2.engine.itemprovider.queryexecutors.AllItemsInFolderQueryExecutor;
import com.jalretia.mobile.v2.engine.itemprovider.queryexecutors.AllItemsQueryExecutor;
import com.jalretia.mobile.v2.engine.itemprovider.queryexecutors.AllItemsWithTypesQueryExecutor;
import com.jalretia.mobile.v2.engine.itemprovider.queryexecutors.DeletedItemsQueryExecutor;
import com.jalretia.mobile.v2.engine.itemprovider.queryexecutors.ModifiedAndNewFullItemsQueryExecutor;
import com.jalretia.mobile.v2.engine.itemprovider.queryexecutors.ModifiedAndNewItemsQueryExecutor;
import com.jalretia.op.backup.BlobInfo;
import com.jalretia.op.backup.BlobResultParser;
import com.jalretia.op.backup.BlobsQueryExecutor;
import com.jalretia.utils.IteratorAggregator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.openzal.zal.Connection;
import org.openzal.zal.FullItemInfo;
import org.openzal.zal.Item;
import org.openzal.zal.ItemInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.PlacedItemInfo;
import org.openzal.zal.Tag;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.ZimbraDatabase;
import org.openzal.zal.lib.ZimbraVersion;

// Item type 3 is a tag; folder 8 is the tags folder.
public class DatabaseAccessor
{
  /**
   * Passed to every query executor created here and used directly by getConnection and
   * getAllMailboxIds.
   */
  private final ZimbraDatabase.ConnectionProvider mConnectionProvider;

  @Inject
  public DatabaseAccessor(ZimbraDatabase.ConnectionProvider provider)
  {
    mConnectionProvider = provider;
  }

  /**
   * The caller owns the returned connection; getAllMailboxIds shows the expected close in a
   * finally block, and quietClose is the null-tolerant way to do it.
   */
  public Connection getConnection() throws UnableToObtainDBConnectionError {
    return mConnectionProvider.getConnection();
  }

  public Iterator<ItemInfo> createAllItemIterator(Mailbox mailbox, int fetchSize)
  {
    QueryExecutor queryExecutor = new AllItemsQueryExecutor(mConnectionProvider, mailbox);
    DbPrefetchIterator<ItemInfo> it = new DbPrefetchIterator<ItemInfo>(queryExecutor, new ItemInfoDbParser(), fetchSize);
    // On version 8 and later, every tag from createTagsIterator is combined with the query rows;
    // below 8, only the query rows are returned.
    if(ZimbraVersion.current.isAtLeast(8))
    {
      Iterator<ItemInfo> tagsIterator = createTagsIterator(mailbox);
      return new IteratorAggregator<ItemInfo>(it, tagsIterator);
    }
    else
    {
      return it;
    }
  }

  public Iterator<ItemInfoWithType> createAllItemIteratorWithTypes(Mailbox mailbox, int fetchSize)
  {
    QueryExecutor queryExecutor = new AllItemsWithTypesQueryExecutor(mConnectionProvider, mailbox);

    // Same version split as createAllItemIterator, but the tag iterator also reports type 3 for
    // each tag.
    Iterator<ItemInfoWithType> it = new DbPrefetchIterator<ItemInfoWithType>(queryExecutor, new ItemInfoWithTypeDbParser(), fetchSize);
    if(ZimbraVersion.current.isAtLeast(8))
    {
      Iterator<ItemInfoWithType> tagsIterator = createTagsIteratorWithType(mailbox);
      return new IteratorAggregator<ItemInfoWithType>(it, tagsIterator);
    }
    else
    {
      return it;
    }
  }

  public Iterator<ItemInfo> createAllItemInFolderIterator(Mailbox mailbox, int folderId, byte itemType, long timeWindow, Clock clock, int fetchSize)
  {
    QueryExecutor queryExecutor = new AllItemsInFolderQueryExecutor(mConnectionProvider, mailbox, folderId, itemType, timeWindow, clock);
    DbPrefetchIterator<ItemInfo> it = new DbPrefetchIterator<ItemInfo>(queryExecutor, new ItemInfoDbParser(), fetchSize);
    // Tags are added only when listing the tags folder on version 8 or later; timeWindow and clock
    // shape the query alone, so the added tags are not limited by them.
    if(ZimbraVersion.current.isAtLeast(8) && folderId == 8)
    {
      Iterator<ItemInfo> tagsIterator = createTagsIterator(mailbox);
      return new IteratorAggregator<ItemInfo>(it, tagsIterator);
    }
    else
    {
      return it;
    }
  }

  public Iterator<PlacedItemInfo> createModifiedAndNewItemIterator(Mailbox mailbox, byte itemType, int from, int fetchSize)
  {
    QueryExecutor executor;
    // For tags on version 8 or later, from and fetchSize are ignored: every tag is returned
    // whatever its modified sequence, each placed in folder 8.
    if(itemType == 3 && ZimbraVersion.current.isAtLeast(8))
    {
      return createTagsIteratorWithFolder(mailbox);
    }
    else
    {
      executor = new ModifiedAndNewItemsQueryExecutor(mConnectionProvider, mailbox, itemType, from);
      return new DbPrefetchIterator<PlacedItemInfo>(executor, new PlacedItemInfoDbParser(), fetchSize);
    }
  }

  public Iterator<FullItemInfo> createModifiedAndNewFullItemIterator(Mailbox mailbox, int from, int fetchSize, final Collection<Byte> ignoredTypes)
  {
    QueryExecutor queryExecutor = new ModifiedAndNewFullItemsQueryExecutor(mConnectionProvider, mailbox, from, ignoredTypes);
    Iterator<FullItemInfo> dbIterator = new DbPrefetchIterator<FullItemInfo>(queryExecutor, new FullItemInfoDbParser(mailbox.getId()), fetchSize);
    // Tags are added unless type 3 is ignored; for example, ignoredTypes = {3} yields only
    // database rows. The added tags are filtered by from inside createModifiedTagsIterator.
    if(ZimbraVersion.current.isAtLeast(8) && !ignoredTypes.contains((byte) 3))
    {
      Iterator<FullItemInfo> tags = createModifiedTagsIterator(mailbox, from);
      return new IteratorAggregator<FullItemInfo>(dbIterator, tags);
    }
    else
    {
      return dbIterator;
    }
  }

  public Iterator<ItemInfo> createFolderModifiedAndNewItemIterator(Mailbox mailbox, int folderId, byte itemType, int from, int fetchSize)
  {
    // In this branch, itemType and fetchSize are unused; the tags are listed in memory and passed
    // through FilterNewerItemInfo(from).
    if(ZimbraVersion.current.isAtLeast(8) && folderId == 8)
    {
      Iterator<ItemInfo> it = createTagsIterator(mailbox);
      FilterNewerItemInfo filter = new FilterNewerItemInfo(from);
      return new FilteredIterator<ItemInfo>(filter, it);
    }
    else
    {
      QueryExecutor executor = new ModifiedAndNewItemsFolderQueryExecutor(mConnectionProvider, mailbox, folderId, itemType, from);
      return new DbPrefetchIterator<ItemInfo>(executor, new ItemInfoDbParser(), fetchSize);
    }
  }

  public Iterator<ItemInfo> createDeletedItemIterator(Mailbox mailbox, byte type, int from, int fetchSize)
  {
    QueryExecutor queryExecutor = new DeletedItemsQueryExecutor(mConnectionProvider, mailbox, type, from);
    // Tombstone rows are parsed with the account id, and TombstoneIteratorProxy presents them to
    // callers as ItemInfo.
    Iterator<TombstoneInfo> it = new DbPrefetchIterator<TombstoneInfo>(queryExecutor, new TombstoneDbParser(mailbox.getAccountId()), fetchSize);
    return new TombstoneIteratorProxy(it);
  }

  public Iterator<BlobInfo> createBlobIterator(MailboxManager mailboxManager, String volumeId) {
    QueryExecutor queryExecutor = new BlobsQueryExecutor(mConnectionProvider, mailboxManager, volumeId);
    ResultSetParser<BlobInfo> resultSetParser = new BlobResultParser(volumeId);
    // Uses the lenient prefetch variant with a fixed batch size of 50, since this method takes no
    // fetchSize.
    return new DbLenientPrefetchIterator<BlobInfo>(queryExecutor, resultSetParser, 50);
  }

  public Iterator<FullItemInfo> createModifiedTagsIterator(final Mailbox mailbox, int from)
  {
    // Built once and reused by every next() call for its getTagById lookup.
    final OperationContext operationContext = new OperationContext(mailbox.getAccount());
    // The from filter runs before the full tag lookup, so only tags that pass it are fetched again
    // by id.
    Iterator<ItemInfo> it = new FilteredIterator<ItemInfo>(new FilterNewerItemInfo(from), createTagsIterator(mailbox));
    final Iterator<ItemInfo> finalIt = it;
    return new Iterator<FullItemInfo>() {
      @Override
      public boolean hasNext() {
        return finalIt.hasNext();
      }

      @Override
      public FullItemInfo next() {
        final ItemInfo itemInfo = finalIt.next();
        // Re-reads each tag by id to get the name, size, submetadata and change date that the
        // ItemInfo does not carry.
        Tag tag = mailbox.getTagById(operationContext, itemInfo.itemId);
        // The type is fixed at 3 and two positions at 8. The other positions get the constants
        // shown, with the tag's values in between and the mailbox id last.
        return new FullItemInfo(
                tag.getId(),
                (byte) 3,
                8,
                8,
                -1,
                -1,
                tag.getDate(),
                tag.getSize(),
                null,
                null,
                0,
                0,
                null,
                null,
                tag.getName(),
                tag.encodeSubmetadataForItemType(),
                tag.getModifiedSequence(),
                -1,
                tag.getChangeDate(),
                null,
                mailbox.getId()
        );
      }

      @Override
      public void remove() {
        // Removal is not supported; each anonymous tag iterator in this class throws here.
        throw new UnsupportedOperationException();
      }
    };
  }

  public Iterator<ItemInfoWithType> createTagsIteratorWithType(Mailbox mailbox)
  {
    OperationContext operationContext = new OperationContext(mailbox.getAccount());
    // The item list is requested once, when the iterator is created; hasNext and next only walk
    // that list's iterator.
    final Iterator<Item> tagIterator = mailbox.getItemList((byte) 3, operationContext).iterator();
    return new Iterator<ItemInfoWithType>() {
      @Override
      public boolean hasNext() {
        return tagIterator.hasNext();
      }

      @Override
      public ItemInfoWithType next() {
        Item tag = tagIterator.next();
        // The type is always 3 because only tags are listed.
        return new ItemInfoWithType(
                tag.getId(),
                tag.getModifiedSequence(),
                tag.getDate(),
                (byte) 3
        );
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  public Iterator<ItemInfo> createTagsIterator(Mailbox mailbox)
  {
    OperationContext operationContext = new OperationContext(mailbox.getAccount());
    // Same single fetch of the tag list as in createTagsIteratorWithType. Each element keeps only
    // id, modified sequence and date.
    final Iterator<Item> tagIterator = mailbox.getItemList((byte) 3, operationContext).iterator();
    return new Iterator<ItemInfo>() {
      @Override
      public boolean hasNext() {
        return tagIterator.hasNext();
      }

      @Override
      public ItemInfo next() {
        Item zimbraTag = tagIterator.next();
        return new ItemInfo(
                zimbraTag.getId(),
                zimbraTag.getModifiedSequence(),
                zimbraTag.getDate()
        );
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  public Iterator<PlacedItemInfo> createTagsIteratorWithFolder(Mailbox mailbox)
  {
    OperationContext operationContext = new OperationContext(mailbox.getAccount());
    final Iterator<Item> tagIterator = mailbox.getItemList((byte) 3, operationContext).iterator();
    return new Iterator<PlacedItemInfo>() {
      @Override
      public boolean hasNext() {
        return tagIterator.hasNext();
      }

      @Override
      public PlacedItemInfo next() {
        Item tag = tagIterator.next();
        // The first argument is the folder, fixed at 8 for each tag.
        return new PlacedItemInfo(
                8,
                tag.getId(),
                tag.getModifiedSequence(),
                tag.getDate()
        );
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  /**
   * Collects every row's id from zimbra.mailbox into a set. An empty table gives an empty set.
   */
  public Set<Integer> getAllMailboxIds() throws SQLException {
    Connection connection = mConnectionProvider.getConnection();
    try {
      Set<Integer> dbMailboxIds = new HashSet<Integer>();
      ResultSet rs = connection.prepareStatement("SELECT id FROM zimbra.mailbox").executeQuery();
      while(rs.next()) {
        dbMailboxIds.add(rs.getInt(1));
      }
      return dbMailboxIds;
    } finally {
      // Runs whether the query succeeds or throws, so the connection is always closed.
      connection.close();
    }
  }

  public static void quietClose(Connection conn) {
    // Ignores null and swallows any Throwable from close, so it can run in a finally block without
    // replacing an earlier exception.
    try { if (conn != null) conn.close(); } catch (Throwable e) { /* ok */ }
  }
}
