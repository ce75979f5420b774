/*
 * Runs one cleanup pass over every stored chat user by handing the injected CleanupVisitor to
 * UserProvider.visitAllUsers, with a log line before and after the pass.
 */
package com.jalretia.newchat.cleanup;

import com.google.inject.Inject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.exceptions.ChatDbException;

public class ChatAutoCleanupProcedure
{

  private final UserProvider   mUserProvider;
  private final CleanupVisitor mCleanupVisitor;

  @Inject
  public ChatAutoCleanupProcedure(
    UserProvider userProvider, CleanupVisitor cleanupVisitor
  )
  {
    mUserProvider = userProvider;
    mCleanupVisitor = cleanupVisitor;
  }

  public void cleanup()
    throws ChatDbException
  {
    ZELog.chat.info("Starting cleanup procedure");
    // A ChatDbException from the visit propagates out of cleanup, and the completion message is
    // then not logged.
    mUserProvider.visitAllUsers(mCleanupVisitor);
    ZELog.chat.info("Cleanup procedure completed");
  }

}
