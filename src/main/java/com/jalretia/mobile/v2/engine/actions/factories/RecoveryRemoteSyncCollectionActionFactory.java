/*
 * Recovers from an UNABLE_TO_CONNECT_TO_SERVER ZxError during a collection sync by building an
 * ActionAggregator over a list of actions. The list starts with one global status event. After it
 * comes one ServerError response per command in the collection, in iteration order. The inner
 * interpreter is a visitor: each command calls back into the overload for its own type, and that
 * overload appends to the shared list. Other exceptions are rethrown. Equality uses the wrapped
 * factory and collection.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.events.AddResponseEvent;
import com.jalretia.mobile.v2.as.events.ChangeResponseEvent;
import com.jalretia.mobile.v2.as.events.DeleteResponseEvent;
import com.jalretia.mobile.v2.as.events.EmailFetchResponseEvent;
import com.jalretia.mobile.v2.as.events.GlobalSyncStatusEvent;
import com.jalretia.mobile.v2.as.events.types.SyncStatus;
import com.jalretia.mobile.v2.as.parsers.CommandInSync;
import com.jalretia.mobile.v2.as.parsers.CommandInSyncInterpreter;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncAddCommand;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncChangeCommand;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncCollection;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncDeleteCommand;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncFetchCommand;
import com.jalretia.mobile.v2.engine.actions.ActionAggregator;
import com.jalretia.mobile.v2.engine.actions.ActionContainer;

import java.util.LinkedList;

public class RecoveryRemoteSyncCollectionActionFactory implements RecoveryActionFactory
{
  private final ActionFactoryWithSyncState mActionFactory;
  private final SyncCollection             mCollection;

  public RecoveryRemoteSyncCollectionActionFactory(
      ActionFactoryWithSyncState actionFactory,
      SyncCollection collection
  )
  {
    mActionFactory = actionFactory;
    mCollection = collection;
  }

  @Override
  public Action createRecoveryAction(Exception e) throws Exception
  {
    if (e instanceof ZxError
        && ErrorCode.UNABLE_TO_CONNECT_TO_SERVER.equals(((ZxError)e).getCode()))
    {
      LinkedList<Action> actions = new LinkedList<>();
      // Only a sync key exactly equal to "0" gets a ServerError global status. Any other key
      // reports Success, and the error then appears only in the per-command responses below.
      if(mCollection.getSyncKey().equals("0"))
      {
        actions.add(new ActionContainer(new GlobalSyncStatusEvent(SyncStatus.ServerError)));
      }
      else
      {
        actions.add(new ActionContainer(new GlobalSyncStatusEvent(SyncStatus.Success)));
      }
      // The interpreter appends to the same list that already holds the status event. That event
      // therefore stays first in the aggregator, ahead of every command response.
      FailedCommandsEventInterpreter failedCommandsInterpreter = new FailedCommandsEventInterpreter(actions);
      for (CommandInSync command : mCollection.getCommands())
      {
        // Each command dispatches to the interpreter overload for its type. mActionFactory is
        // passed along, but none of the overloads uses it.
        command.interpret(failedCommandsInterpreter, mActionFactory);
      }
      return new ActionAggregator(actions);
    }
    throw e;
  }

  /**
   * Holds the list shared with createRecoveryAction. Each overload appends exactly one ServerError
   * event and builds nothing else.
   */
  class FailedCommandsEventInterpreter implements CommandInSyncInterpreter
  {

    private final LinkedList<Action> mActions;

    public FailedCommandsEventInterpreter(LinkedList<Action> actions)
    {
      mActions = actions;
    }

    @Override
    public void interpret(SyncAddCommand syncAddCommand, ActionFactoryWithSyncState actionFactory)
    {
      // The server-id Optional is left empty, so the failed add is identified only by the client
      // id and the item type.
      mActions.add(new ActionContainer(new AddResponseEvent(
          new Optional<>(),
          syncAddCommand.getClientId(),
          new Optional<>(syncAddCommand.getItemType()),
          SyncStatus.ServerError
      )
      ));
    }

    @Override
    public void interpret(SyncDeleteCommand syncDeleteCommand, ActionFactoryWithSyncState actionFactory)
    {
      mActions.add(new ActionContainer(new DeleteResponseEvent(
          syncDeleteCommand.getServerId(),
          SyncStatus.ServerError
      )
      ));
    }

    @Override
    public void interpret(SyncFetchCommand syncFetchCommand, ActionFactoryWithSyncState actionFactory)
    {
      // Unwraps the fetch command's server id with getValue, unlike the delete and change cases,
      // which pass getServerId directly.
      mActions.add(new ActionContainer(new EmailFetchResponseEvent(
          syncFetchCommand.getServerId().getValue(),
          SyncStatus.ServerError,
          new Optional<>()
      )));
    }

    @Override
    public void interpret(SyncChangeCommand syncChangeCommand, ActionFactoryWithSyncState actionFactory)
    {
      // The second argument is an empty Optional; only the server id and the ServerError status
      // are set.
      mActions.add(new ActionContainer(new ChangeResponseEvent(
          syncChangeCommand.getServerId(),
          new Optional<>(),
          SyncStatus.ServerError
      )));
    }
  }

  @Override
  public boolean equals(Object o)
  {
    if( this == o ) return true;
    if( o == null || getClass() != o.getClass() ) return false;

    RecoveryRemoteSyncCollectionActionFactory that = (RecoveryRemoteSyncCollectionActionFactory) o;

    // Null-safe field comparisons: two null factories or two null collections count as equal.
    // equals and hashCode on those two types decide the result.
    if( mActionFactory != null ? !mActionFactory.equals(that.mActionFactory) : that.mActionFactory != null )
      return false;
    if( mCollection != null ? !mCollection.equals(that.mCollection) : that.mCollection != null )
      return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    // Combines the two field hashes with the same 31-multiplier pattern used elsewhere; each null
    // field contributes 0.
    int result = mActionFactory != null ? mActionFactory.hashCode() : 0;
    result = 31 * result + (mCollection != null ? mCollection.hashCode() : 0);
    return result;
  }
}
