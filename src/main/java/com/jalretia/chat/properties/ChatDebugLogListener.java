/*
 * Keeps the chat debug log writer in step with a boolean property: before a set the new value
 * passes through unchanged, and after the set the stored value turns the writer on or off.
 */
package com.jalretia.chat.properties;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.chat.ZEChatDebugLogWriter;
import com.jalretia.lib.Error.InvalidValueForPropertyError;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertySetListener;

@Singleton
public class ChatDebugLogListener implements PropertySetListener
{
  private final ZEChatDebugLogWriter mChatDebugLogWriter;

  @Inject
  public ChatDebugLogListener(ZEChatDebugLogWriter chatDebugLogWriter)
  {
    mChatDebugLogWriter = chatDebugLogWriter;
  }

  @Override
  public String onPreSet(Property property, String newValue) throws InvalidValueForPropertyError
  {
    return newValue;
  }

  @Override
  public void onPostSet(Property property, String oldValue)
  {
    // Reads the value now stored in the property; oldValue is not used.
    mChatDebugLogWriter.setEnabled(property.getBoolean());
  }
}
