/*
 * Carries a SendMail request. The constructor takes raw nullable values and wraps each in an
 * Optional, so a missing element is held as absent.
 */
package com.jalretia.mobile.v2.as.commands;

import java.io.InputStream;

/**
 * SendMail request: the MIME message to send and whether a copy goes to Sent.
 */
public class SendMailCommand implements Command
{
  private final Optional<String> mClientId;
  private final Optional<String> mAccountId;
  /**
   * The stream itself is held, not its bytes, so reading it once uses it up for any later reader.
   */
  private final Optional<InputStream> mMime;
  private final Optional<Boolean> mSaveInSent;

  /**
   * Any null argument becomes absent, including saveInSent, so readers should check hasValue or
   * use optValue.
   */
  public SendMailCommand(String clientId, String accountId, InputStream mime, Boolean saveInSent)
  {
    mClientId = new Optional<String>(clientId);
    mAccountId = new Optional<String>(accountId);
    mMime = new Optional<InputStream>(mime);
    mSaveInSent = new Optional<Boolean>(saveInSent);
  }

  @Override
  public <T> T create(CommandInterpreter<T> interpreter)
  {
    return interpreter.create(this);
  }

  public Optional<InputStream> getMime()
  {
    return mMime;
  }

  public Optional<Boolean> getSaveInSent()
  {
    return mSaveInSent;
  }
}
