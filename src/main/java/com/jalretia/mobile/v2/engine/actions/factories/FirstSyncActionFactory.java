/*
 * Factory contract that builds a FirstSyncAction from the request Context and the user's Mailbox.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.engine.actions.FirstSyncAction;

import org.openzal.zal.Mailbox;

public interface FirstSyncActionFactory
{
  FirstSyncAction create(Context context, Mailbox mailbox);
}
