/*
 * Defines the entry point that reads one remote action request from a stream and answers it.
 */
package com.jalretia.mobile.v2.engine.actions.remote;

import com.jalretia.lib.ZELinkStream;

public interface RemoteActionParser
{
  public void handleRemoteAction(ZELinkStream stream) throws Exception;

}
