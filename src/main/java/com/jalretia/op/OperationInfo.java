/*
 * Holds the fixed settings that describe one operation and how it is reported. The constructor
 * stores each argument as given, with no null checks or copies, and each getter returns the stored
 * reference, so the @NotNull markers hold only if callers pass non-null values.
 * OperationManagerImpl keys its operations by getId, and OperationNotificationReporter reads
 * mustNotify, the module name, the id and the additional addresses when it builds notifications.
 */
package com.jalretia.op;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class OperationInfo {

  private final OperationId mOperationId;
  private final String mName;
  private final String mDescription;
  private final ModuleName mModuleName;
  private final boolean mIsVisibleByUser;
  private final boolean mSupportFeedback;
  /**
   * The set is kept by reference, so later changes the caller makes to it show through
   * getAdditionalNotificationAddresses.
   */
  private final Set<String> mAdditionalNotificationAddresses;
  private final String mOrigin;
  private final String mRequesterAddress;
  private final OperationGroupSet mOperationGroups;
  private final boolean mMustNotify;
  private final boolean mHasDedicatedLog;

  public OperationInfo(
    OperationId operationId,
    String name,
    String description,
    ModuleName moduleName,
    boolean isVisibleByUser,
    boolean supportFeedback,
    Set<String> additionalNotificationAddresses,
    String origin,
    String requesterAddress,
    OperationGroupSet operationGroups,
    boolean mustNotify,
    boolean hasDedicatedLog
  ) {
    mOperationId = operationId;
    mName = name;
    mDescription = description;
    mModuleName = moduleName;
    mIsVisibleByUser = isVisibleByUser;
    mSupportFeedback = supportFeedback;
    mAdditionalNotificationAddresses = additionalNotificationAddresses;
    mOrigin = origin;
    mRequesterAddress = requesterAddress;
    mOperationGroups = operationGroups;
    mMustNotify = mustNotify;
    mHasDedicatedLog = hasDedicatedLog;
  }

  @NotNull
  public OperationId getId() {
    return mOperationId;
  }

  @NotNull
  public String getName() {
    return mName;
  }

  @NotNull
  public String getDescriptiveName() {
    // Returns the description argument; no separate descriptive name is built.
    return mDescription;
  }

  @NotNull
  public ModuleName getModuleName() {
    return mModuleName;
  }

  public boolean isVisibleByUser() {
    return mIsVisibleByUser;
  }

  public boolean supportFeedback() {
    return mSupportFeedback;
  }

  @NotNull
  public Set<String> getAdditionalNotificationAddresses() {
    return mAdditionalNotificationAddresses;
  }

  @NotNull
  public String getOrigin() {
    return mOrigin;
  }

  @NotNull
  public String getRequesterAddress() {
    return mRequesterAddress;
  }

  @NotNull
  public OperationGroupSet getOperationGroups() {
    return mOperationGroups;
  }

  public boolean mustNotify() {
    return mMustNotify;
  }

  public boolean hasDedicatedLog() {
    return mHasDedicatedLog;
  }
}
