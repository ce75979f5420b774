/*
 * Fills missing parts of incoming Ping and Sync commands from the commands CacheStorage holds
 * under Ping, Sync and FullSync; every other type is returned untouched. It mostly mutates and
 * returns the same object, except that an empty non-partial Sync may be swapped for the stored
 * Sync. CommandCache.completeCommand drives it through the command's create method.
 */
package com.jalretia.mobile.v2.as.commands.cache;

import com.jalretia.lib.filters.FilteredIterator;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.openzal.zal.lib.Filter;

class CommandCompleter
  implements CommandInterpreter<Command>
{

  private final CacheStorage mCacheStorage;

  public CommandCompleter(CacheStorage cacheStorage)
  {
    mCacheStorage = cacheStorage;
  }

  @Override
  public Command create(PingCommand ping)
  {
    // Only empty or absent fields are taken from the stored Ping; values the client sent always
    // win.
    if( mCacheStorage.hasCommand("Ping") )
    {
      PingCommand storedPing =
        mCacheStorage.loadCommand("Ping");
      if( ping.getFolders().isEmpty() )
      {
        ping.setFolders(storedPing.getFolders());
      }
      if( !ping.getHeartBeat().hasValue() )
      {
        ping.setHeartBeat(storedPing.getHeartBeat());
      }
    }
    return ping;
  }

  @Override
  public Command create(SyncCommand command)
  {
    // Stop early for a Sync with no collections that only sets window size, heartbeat or wait; it
    // is neither replayed nor merged with FullSync.
    if( isInvalidSync(command) )
    {
      return command;
    }

    // A plain empty Sync repeats the last stored Sync wholesale, including its wait and heartbeat,
    // and skips the FullSync step below. Example: no collections, partial absent and nothing else
    // set reaches here, since isInvalidSync needs at least one setting.
    if( !command.isPartial().optValue(false) && command.getCollections().isEmpty() && mCacheStorage.hasCommand("Sync") )
    {
      return mCacheStorage.loadCommand("Sync");
    }
    else if( command.isPartial().optValue(false) && mCacheStorage.hasCommand("Sync") )
    {
      // continue partial sync
      List<String> cmdCollectionIdList = new ArrayList<String>();
      for( SyncCollection commandCollection : command.getCollections() )
      {
        cmdCollectionIdList.add(commandCollection.getCollectionId());
      }

      // A partial Sync keeps its own collections and appends the cached ones that
      // SameCollectionFilter does not flag, those whose id is not in the request. Example: request
      // A, cached Sync A and B gives A from the request, then B from the cache.
      SyncCommand lastSync =
        mCacheStorage.loadCommand("Sync");

      Iterator<SyncCollection> cachedCollectionIt = new FilteredIterator<SyncCollection>(
        new SameCollectionFilter(cmdCollectionIdList),
        lastSync.getCollections().iterator()
      );
      while( cachedCollectionIt.hasNext() )
      {
        command.addCollection(cachedCollectionIt.next());
      }
    }

    // Restores remembered sync options: a collection with options but no filter type takes the
    // filter type of the FullSync entry with the same id, and a collection without options takes
    // that entry's options outright. Example: request A(options, no filter), B(no options) against
    // FullSync A(filter f), B(options o) ends as A(filter f), B(o). This runs after the partial
    // merge, so appended cached collections go through it too.
    if( mCacheStorage.hasCommand("FullSync") )
    {
      SyncCommand fullSync =
        mCacheStorage.loadCommand("FullSync");
      for( SyncCollection collection : command.getCollections() )
      {
        if( collection.getSyncOption().hasValue() )
        {
          if( !collection.getSyncOption().getValue().getFilterType().hasValue() )
          {
            // The loop does not stop at a match, so if FullSync held one id twice the last
            // matching entry wins; ids with no match leave the request unchanged.
            for( SyncCollection cachedCollection : fullSync.getCollections() )
            {
              if( collection.getCollectionId().equals(cachedCollection.getCollectionId()) )
              {
                // Only a cached entry with options can supply a filter type.
                if( cachedCollection.getSyncOption().hasValue() )
                {
                  collection.getSyncOption()
                    .getValue()
                    .setFilterType(
                      cachedCollection.getSyncOption()
                        .getValue()
                        .getFilterType()
                    );
                }
              }
            }
          }
        }
        else
        {
          for( SyncCollection cachedCollection : fullSync.getCollections() )
          {
            if( collection.getCollectionId().equals(cachedCollection.getCollectionId()) )
            {
              // May copy an empty option if the cached entry had none.
              collection.setSyncOption(cachedCollection.getSyncOption());
            }
          }
        }
      }
    }

    return command;
  }

  /**
   * True only when some setting is present, there are no collections and partial is absent or
   * false.
   */
  private boolean isInvalidSync(SyncCommand command)
  {
    return (command.getWindowSize().hasValue() ||
            command.getHeartbeat().hasValue() ||
            command.getWait().hasValue()) &&
    command.getCollections().isEmpty() &&
    !command.isPartial().optValue(false);
  }

  @Override
  public Command create(GetAttachmentCommand command)
  {
    return command;
  }

  @Override
  public Command create(FolderCreateCommand command)
  {
    return command;
  }

  @Override
  public Command create(FolderDeleteCommand command)
  {
    return command;
  }

  @Override
  public Command create(FolderSyncCommand command)
  {
    return command;
  }

  @Override
  public Command create(FolderUpdateCommand command)
  {
    return command;
  }

  @Override
  public Command create(GetItemEstimateCommand command)
  {
    return command;
  }

  @Override
  public Command create(ItemOperationsCommand command)
  {
    return command;
  }

  @Override
  public Command create(MeetingResponseCommand command)
  {
    return command;
  }

  @Override
  public Command create(MoveItemsCommand command)
  {
    return command;
  }

  @Override
  public Command create(ProvisionCommand command)
  {
    return command;
  }

  @Override
  public Command create(SearchCommand command)
  {
    return command;
  }

  @Override
  public Command create(SendMailCommand command)
  {
    return command;
  }

  @Override
  public Command create(SettingsCommand command)
  {
    return command;
  }

  @Override
  public Command create(SmartForwardCommand command)
  {
    return command;
  }

  @Override
  public Command create(SmartReplyCommand command)
  {
    return command;
  }

  @Override
  public Command create(ResolveRecipientsCommand command)
  {
    return command;
  }

  /**
   * filterOut answers true exactly for collections whose id is already in the request's list,
   * compared with equals.
   */
  private class SameCollectionFilter implements Filter<SyncCollection>
  {
    private final List<String> mcollectionIdList;

    private SameCollectionFilter(List<String> collectionIdList)
    {
      mcollectionIdList = collectionIdList;
    }

    @Override
    public boolean filterOut(SyncCollection itemInfo)
    {
      if( mcollectionIdList.contains(itemInfo.getCollectionId()) )
      {
        return true;
      }
      return false;
    }

    @Override
    public void setChildFilter(Filter<SyncCollection> filter)
    {

    }
  }

}
