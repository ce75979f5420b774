/*
 * Runs the chat auto-cleanup procedure on demand and replies ok once it returns. Exceptions from
 * cleanup are not caught here and propagate out of handle.
 */
package com.jalretia.chat.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.newchat.cleanup.ChatAutoCleanupProcedure;

public class DoCleanupHandler extends ZEPAPIHandler
{
  private final ChatAutoCleanupProcedure mChatAutoCleanupProcedure;

  @Inject
  public DoCleanupHandler(final ChatAutoCleanupProcedure chatAutoCleanupProcedure)
  {
    mChatAutoCleanupProcedure = chatAutoCleanupProcedure;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException
  {

    // Runs synchronously, so the response is only built after cleanup finishes.
    mChatAutoCleanupProcedure.cleanup();

    final ZEPAPIResponse zepapiResponse = new ZEPAPIResponse();
    return zepapiResponse.setOk();
  }
}
