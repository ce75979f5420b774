/*
 * Callback that receives a single user and may fail with ChatDbException.
 */
package com.jalretia.newchat;

import com.jalretia.newchat.exceptions.ChatDbException;

public interface UserVisitor {
  public void visitUser(User user) throws ChatDbException;
}
