/*
 * Extends the client's request information with the accounts resolved for it and a mutable
 * continuation. One set of constructors copies an existing ClientRequestInfo and the other takes
 * each field. In both, passing one account marks a local context and passing a target account
 * marks a remote one. Jackson serializes it as ClientRequestInfo, so the accounts, the remote flag
 * and the continuation are left out of the JSON.
 */
package com.jalretia.mobile.v2.as;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.requests.ClientRequestInfo;
import com.jalretia.mobile.v2.as.requests.ClientRequestOperationParameters;
import com.jalretia.mobile.v2.engine.devices.BasicDeviceInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Account;
import org.openzal.zal.Continuation;

/**
 * An authenticated request: the client's request information, the account that authenticated,
 * the account whose data is served (the same one unless the context was rebuilt on the server of
 * another account from a remote request) and the HTTP continuation of a long poll.
 * Sent to other servers as its ClientRequestInfo part only.
 */
@JsonSerialize(as = ClientRequestInfo.class)
public class Context extends ClientRequestInfo
{
  private final Account      mAccount;
  private final Account      mTargetAccount;
  private final boolean      mRemoteContext;
  /**
   * The only mutable field: it stays null until setContinuation is called.
   */
  private       Continuation mContinuation;

  public Context(Account account, ClientRequestInfo clientRequestInfo)
  {
    // Local request: the account is also the target, and the remote flag is false.
    this(account, account, clientRequestInfo, false);
  }

  public Context(Account account, Account targetAccount, ClientRequestInfo clientRequestInfo)
  {
    // Remote request: always flagged remote, even when both accounts are the same object.
    this(account, targetAccount, clientRequestInfo, true);
  }

  private Context(Account account, Account targetAccount, ClientRequestInfo info, boolean remoteContext)
  {
    // Copies every field of info into the superclass; extra info is passed only when hasExtraInfo
    // is true, and null otherwise.
    super(
      info.getUsername(),
      info.getPassword(),
      info.getUserAgent(),
      info.getCommandType(),
      info.getDeviceType(),
      info.getDeviceId(),
      info.getEasVersion(),
      info.getPolicyKey(),
      info.getProxyIpAddress(),
      info.getOriginalIpAddress(),
      info.hasExtraInfo() ? info.getExtraInfo() : null
    );
    mAccount = account;
    mTargetAccount = targetAccount;
    mRemoteContext = remoteContext;
  }

  public Context(
    String username,
    String password,
    String userAgent,
    String commandType,
    String deviceId,
    String proxyIpAddress,
    String originalIpAddress,
    String deviceType,
    EasVersion easVersion,
    String policyKey,
    @Nullable ClientRequestOperationParameters extraInfo,
    Account account
  )
  {
    // Parameters arrive in a different order from the superclass constructor (deviceId before the
    // IP addresses, deviceType after them), so two swapped String arguments at a call site still
    // compile but mix up fields.
    super(username, password, userAgent, commandType, deviceType, deviceId, easVersion, policyKey,
          proxyIpAddress, originalIpAddress, extraInfo);
    mAccount = account;
    mTargetAccount = account;
    mRemoteContext = false;
  }

  public Context(
    String username,
    String password,
    String userAgent,
    String commandType,
    String deviceId,
    String proxyIpAddress,
    String originalIpAddress,
    String deviceType,
    EasVersion easVersion,
    String policyKey,
    @Nullable ClientRequestOperationParameters extraInfo,
    Account account,
    Account targetAccount
  )
  {
    // Same parameter order as the constructor above; only the separate target account and the true
    // remote flag differ.
    super(username, password, userAgent, commandType, deviceType, deviceId, easVersion, policyKey,
          proxyIpAddress, originalIpAddress, extraInfo);
    mAccount = account;
    mTargetAccount = targetAccount;
    mRemoteContext = true;
  }

  public Account getAccount()
  {
    return mAccount;
  }

  public Account getTargetAccount()
  {
    return mTargetAccount;
  }

  /**
   * True when the context was rebuilt from a request of another server.
   */
  public boolean isRemoteContext()
  {
    return mRemoteContext;
  }

  public Continuation getContinuation()
  {
    return mContinuation;
  }

  public void setContinuation(Continuation continuation)
  {
    mContinuation = continuation;
  }

  /**
   * Uses the authenticating account's id, not the target account's, together with this request's
   * device fields.
   */
  @NotNull
  public BasicDeviceInfo createDeviceInfo()
  {
    return new BasicDeviceInfo(mAccount.getId(), getDeviceId(), getDeviceType(), getUserAgent(), getEasVersion());
  }
}
