/*
 * Keeps the latest Sync and Ping commands in a CacheStorage and uses them to complete later
 * requests. completeCommand visits a command with CommandCompleter to fill gaps from storage, and
 * storeCommand visits it with CommandStoreFactory, whose store persists Sync and Ping while every
 * other type gets a shared no-op store. Both paths share one CacheStorage, so what storeCommand
 * writes is what the next completeCommand reads.
 */
package com.jalretia.mobile.v2.as.commands.cache;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.v2.as.commands.Command;
import com.jalretia.mobile.v2.as.commands.CommandInterpreter;
import com.jalretia.mobile.v2.as.commands.FolderCreateCommand;
import com.jalretia.mobile.v2.as.commands.FolderDeleteCommand;
import com.jalretia.mobile.v2.as.commands.FolderSyncCommand;
import com.jalretia.mobile.v2.as.commands.FolderUpdateCommand;
import com.jalretia.mobile.v2.as.commands.GetAttachmentCommand;
import com.jalretia.mobile.v2.as.commands.GetItemEstimateCommand;
import com.jalretia.mobile.v2.as.commands.ItemOperationsCommand;
import com.jalretia.mobile.v2.as.commands.MeetingResponseCommand;
import com.jalretia.mobile.v2.as.commands.MoveItemsCommand;
import com.jalretia.mobile.v2.as.commands.PingCommand;
import com.jalretia.mobile.v2.as.commands.ProvisionCommand;
import com.jalretia.mobile.v2.as.commands.ResolveRecipientsCommand;
import com.jalretia.mobile.v2.as.commands.SearchCommand;
import com.jalretia.mobile.v2.as.commands.SendMailCommand;
import com.jalretia.mobile.v2.as.commands.SettingsCommand;
import com.jalretia.mobile.v2.as.commands.SmartForwardCommand;
import com.jalretia.mobile.v2.as.commands.SmartReplyCommand;
import com.jalretia.mobile.v2.as.commands.SyncCommand;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncCollection;

import java.util.LinkedList;
import java.util.List;

public class CommandCache
{
  private final CacheStorage mCacheStorage;
  private final CommandCompleter mCommandCompleter;
  private final CommandStoreFactory mCommandStoreFactory;

  @Inject
  public CommandCache(
    @Assisted CacheStorage cacheStorage
  )
  {
    mCacheStorage = cacheStorage;
    mCommandCompleter = new CommandCompleter(cacheStorage);
    mCommandStoreFactory = new CommandStoreFactory();
  }

  /**
   * Returns either the same command, filled in, or for an empty Sync a stored one; see
   * CommandCompleter.
   */
  public Command completeCommand(Command command)
  {
    return command.create(mCommandCompleter);
  }

  public void storeCommand(Command command)
  {
    // Builds and runs the store in one step; the visitor picks the strategy by the command's
    // runtime type.
    command.create(mCommandStoreFactory).store();
  }

  static interface CommandStore
  {
    void store();
  }

  /**
   * Stateless, so a single shared instance serves every command type that is not cached.
   */
  private static class MockCommandStore
    implements CommandStore
  {
    static MockCommandStore sMockStore = new MockCommandStore();

    @Override
    public void store()
    {}
  }

  /**
   * Inner, not static, so each store closure reaches this cache's mCacheStorage.
   */
  class CommandStoreFactory implements CommandInterpreter<CommandStore>
  {
    @Override
    public CommandStore create(SyncCommand command)
    {
      return new CommandStore()
      {
        @Override
        public void store()
        {
          // A Sync without collections stores nothing, which keeps the previous Sync that
          // CommandCompleter replays for empty requests.
          if( command.getCollections().isEmpty() )
          {
            return;
          }
          // FullSync accumulates, per collection id, the latest sync options sent. Cached
          // collections are kept, a new collection with options replaces the options of the cached
          // one with the same id or is appended, and collections without options are skipped.
          // Example: FullSync A(o1), B(o2) and request A(o3), C(o4), D(none) give FullSync A(o3),
          // B(o2), C(o4).
          if( mCacheStorage.hasCommand("FullSync") )
          {
            SyncCommand cachedCommand =
              mCacheStorage.loadCommand("FullSync");
            // The copy shares the cached collection objects, so setSyncOption below updates
            // entries in this list too.
            List<SyncCollection> collectionsToAdd =
              new LinkedList<SyncCollection>(cachedCommand.getCollections());
            for( SyncCollection collection : command.getCollections() )
            {
              if( collection.getSyncOption().hasValue() )
              {
                boolean collectionFound = false;
                for( SyncCollection cachedCollection : cachedCommand.getCollections() )
                {
                  if( collection.getCollectionId().equals(cachedCollection.getCollectionId()) )
                  {
                    collectionFound = true;
                    cachedCollection.setSyncOption(collection.getSyncOption());
                    break;
                  }
                }
                if( !collectionFound )
                {
                  collectionsToAdd.add(collection);
                }
              }
            }
            // The rest of the cached FullSync, such as wait and heartbeat, stays as first stored.
            cachedCommand.setCollections(collectionsToAdd);
            mCacheStorage.storeCommand(cachedCommand, "FullSync");
          }
          else
          {
            // The first non-empty Sync seeds FullSync as received.
            mCacheStorage.storeCommand(command, "FullSync");
          }
          // Sync always becomes the latest request as received, unmerged; in the example it holds
          // A, C and D.
          mCacheStorage.storeCommand(command, "Sync");
        }
      };
    }

    @Override
    public CommandStore create(GetAttachmentCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(final PingCommand command)
    {
      return new CommandStore()
      {
        @Override
        public void store()
        {
          // Overwrites the previous Ping with whatever this object holds now, including fields
          // CommandCompleter filled if it ran on the same object first.
          mCacheStorage.storeCommand(command, "Ping");
        }
      };
    }

    @Override
    public CommandStore create(FolderCreateCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(FolderDeleteCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(FolderSyncCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(FolderUpdateCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(GetItemEstimateCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(ItemOperationsCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(MeetingResponseCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(MoveItemsCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(ProvisionCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(SearchCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(SendMailCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(SettingsCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(SmartForwardCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(SmartReplyCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(ResolveRecipientsCommand command)
    {
      return MockCommandStore.sMockStore;
    }
  }
}
