/*
 * Immutable holder for one attachment's name, display name, size and method, each wrapped in
 * Optional.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.commands.Optional;

public class MailAttachment{
  private final Optional<String> mAttName;
  private final Optional<String> mDisplayName;

  private final Optional<Integer> mAttSize;

  private final Optional<Integer> mAttMethod;

  /**
   * Each argument is wrapped once here, so the getters hand out the same Optional instances on
   * every call and never the raw values.
   */
  public MailAttachment(String attName,String displayName,Integer attSize,Integer attMethod){
    this.mAttName = new Optional<>(attName);
    this.mDisplayName = new Optional<>(displayName);
    this.mAttSize = new Optional<>(attSize);
    this.mAttMethod = new Optional<>(attMethod);
  }

  public Optional<String> getAttName(){
    return mAttName;
  }

  public Optional<String> getDisplayName(){
    return mDisplayName;
  }

  public Optional<Integer> getAttSize(){
    return mAttSize;
  }

  public Optional<Integer> getAttMethod(){
    return mAttMethod;
  }
}
