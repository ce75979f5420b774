/*
 * Service that applies the additional-log property to the debug log writer.
 */
package com.jalretia.chat.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.chat.ZEChatDebugLogWriter;
import com.jalretia.chat.properties.ChatProperties;
import com.jalretia.lib.switches.Service;

@Singleton
public class ChatDebugLogService implements Service
{
  /**
   * Queried on each start and stop rather than cached here.
   */
  private final ChatProperties mChatProperties;
  private final ZEChatDebugLogWriter mChatDebugLogWriter;

  @Inject
  public ChatDebugLogService(
    ChatProperties chatProperties,
    ZEChatDebugLogWriter chatDebugLogWriter
  )
  {
    mChatProperties = chatProperties;
    mChatDebugLogWriter = chatDebugLogWriter;
  }

  @Override
  public void start() throws ServiceStartException
  {
    // Start and stop both push the current property value, so stop leaves the writer enabled if
    // the property is still true.
    mChatDebugLogWriter.setEnabled(mChatProperties.isAdditionalLogEnabled());
  }

  @Override
  public void stop()
  {
    mChatDebugLogWriter.setEnabled(mChatProperties.isAdditionalLogEnabled());
  }
}
