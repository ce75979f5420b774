/*
 * Immutable holder for a smart-reply request: each constructor argument is wrapped once in this
 * package's Optional and returned by its getter, while create routes the command to the
 * interpreter's SmartReplyCommand overload.
 */
package com.jalretia.mobile.v2.as.commands;

import com.jalretia.mobile.v2.as.commands.types.SourceData;

import java.io.InputStream;

public class SmartReplyCommand
  implements Command
{

  private final Optional<String> mClientId;
  private final Optional<SourceData> mSource;
  private final Optional<String> mAccountId;
  private final Optional<Boolean> mSaveInSentItems;
  private final Optional<Boolean> mReplaceMime;
  private final Optional<InputStream> mMime;

  public Optional<String> getClientId()
  {
    return mClientId;
  }

  public Optional<SourceData> getSource()
  {
    return mSource;
  }

  public Optional<String> getAccountId()
  {
    return mAccountId;
  }

  public Optional<Boolean> getSaveInSentItems()
  {
    return mSaveInSentItems;
  }

  public Optional<Boolean> getReplaceMime()
  {
    return mReplaceMime;
  }

  public Optional<InputStream> getMimeContent()
  {
    return mMime;
  }

  /**
   * saveInSentItems and replaceMime are primitives that autobox on wrapping, so those two
   * Optionals are always built from a non-null Boolean; the other four arguments may be null.
   */
  public SmartReplyCommand(
    String clientId,
    String accountId,
    SourceData sourceData,
    InputStream mime,
    boolean saveInSentItems,
    boolean replaceMime
  )
  {
    mClientId = new Optional<String>(clientId);
    mSource = new Optional<SourceData>(sourceData);
    mAccountId = new Optional<String>(accountId);
    mSaveInSentItems = new Optional<Boolean>(saveInSentItems);
    mReplaceMime = new Optional<Boolean>(replaceMime);
    mMime = new Optional<InputStream>(mime);
  }

  /**
   * Passing this selects the SmartReplyCommand overload; both interpreters in the cache package
   * treat it as pass-through or a no-op.
   */
  @Override
  public <T> T create(CommandInterpreter<T> factory)
  {
    return factory.create(this);
  }
}
