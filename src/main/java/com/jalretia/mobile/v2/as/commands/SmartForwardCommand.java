/*
 * Immutable holder for a smart-forward request: the constructor wraps each argument in this
 * package's Optional type, the getters return those same wrappers, and create hands the command to
 * an interpreter's SmartForwardCommand overload.
 */
package com.jalretia.mobile.v2.as.commands;

import com.jalretia.mobile.v2.as.commands.types.SourceData;

import java.io.InputStream;

public class SmartForwardCommand
  implements Command
{

  private final Optional<String> mClientId;
  private final Optional<String> mAccountId;
  private final Optional<SourceData> mSourceData;
  private final Optional<InputStream> mMime;
  private final Optional<Boolean> mSaveInSent;
  private final Optional<Boolean> mReplaceMime;

  /**
   * Double dispatch: passing this picks the SmartForwardCommand overload, which CommandCache turns
   * into a no-op store and CommandCompleter returns unchanged.
   */
  @Override
  public <T> T create(CommandInterpreter<T> factory)
  {
    return factory.create(this);
  }

  /**
   * The two flags are boxed Booleans, so callers can pass null here, unlike SmartReplyCommand's
   * primitive booleans.
   */
  public SmartForwardCommand(
    String clientId,
    String accountId,
    SourceData sourceData,
    InputStream mime,
    Boolean saveInSent,
    Boolean replaceMime
  )
  {
    mReplaceMime = new Optional<Boolean>(replaceMime);
    mClientId = new Optional<String>(clientId);
    mAccountId = new Optional<String>(accountId);
    mSourceData = new Optional<SourceData>(sourceData);
    mMime = new Optional<InputStream>(mime);
    mSaveInSent = new Optional<Boolean>(saveInSent);
  }

  public Optional<String> getClientId()
  {
    return mClientId;
  }

  public Optional<String> getAccountId()
  {
    return mAccountId;
  }

  public Optional<SourceData> getSourceData()
  {
    return mSourceData;
  }

  public Optional<InputStream> getMime()
  {
    return mMime;
  }

  public Optional<Boolean> getSaveInSent()
  {
    return mSaveInSent;
  }

  public Optional<Boolean> getReplaceMime()
  {
    return mReplaceMime;
  }


}
