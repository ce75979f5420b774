/*
 * Builds the search action for a request, picking a global address list lookup backed by
 * provisioning or a mailbox search backed by the mailbox manager and message extractor. Either one
 * is wrapped in a StartEndWrapperAction before it is returned.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.commands.SearchStore;
import com.jalretia.mobile.v2.as.exceptions.ActionException;
import com.jalretia.mobile.v2.engine.actions.GALSearchAction;
import com.jalretia.mobile.v2.engine.actions.MailboxSearchAction;
import com.jalretia.mobile.v2.engine.actions.StartEndWrapperAction;
import com.jalretia.mobile.v2.engine.actions.utils.MessageExtractor;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

@Singleton
public class SearchActionFactory
{
  private final Provisioning      mProvisioning;
  private final MailboxManager    mMailboxManager;
  /**
   * Unlike the other fields it is not final, but it is only assigned in the constructor and is
   * handed to each mailbox search action.
   */
  private       MessageExtractor  mExtractor;

  @Inject
  public SearchActionFactory(
    Provisioning provisioning,
    MailboxManager mailboxManager,
    MessageExtractor extractor
  ){
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mExtractor = extractor;
  }

  public Action create(
    Context context,
    SearchStore.StoreType storeType,
    String query
  ) throws ActionException
  {
    // Only the GAL and Mailbox store types are handled, and any other type reaches the
    // ActionException below. Because equals is called on storeType, a null store type throws
    // before any action is built.
    if ( storeType.equals( SearchStore.StoreType.GAL ) )
    {
      return new StartEndWrapperAction(new GALSearchAction( mProvisioning , context, query) );
    }
    else if ( storeType.equals( SearchStore.StoreType.Mailbox ) )
    {
      return new StartEndWrapperAction(new MailboxSearchAction( mMailboxManager , context, query, mExtractor) );
    }


    throw new ActionException();
  }
}
