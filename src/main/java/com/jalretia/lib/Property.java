/*
 * A module setting that reads its value from, and writes it to, a ConfigAccessor under the name in
 * its PropertyInfo. Values are checked against the info's PropertyType. Writes go through a
 * PropertySetListener that can rewrite the value before it is stored and is told the old value
 * afterwards.
 */
package com.jalretia.lib;

import com.jalretia.lib.Error.InvalidValueForPropertyError;

public class Property {
  private final ConfigAccessor     mConfig;
  private final PropertyInfo       mInfo;
  private final PropertySetListener mListener;

  public Property(ConfigAccessor config, PropertyInfo info){
    // With no listener given, the shared no-op sListener is used, which stores values unchanged.
    this(config, info, sListener);
  }

  public Property(
      ConfigAccessor config,
      PropertyInfo info,
      PropertySetListener listener
  ){
    mConfig = config;
    mInfo = info;
    mListener = listener;
  }

  public PropertyInfo info(){
    return mInfo;
  }

  public void set(String value) throws InvalidValueForPropertyError{
    // An invalid value throws before anything is read or written, so the stored config and the
    // listener are left untouched.
    if(mInfo.type().validate(value)){
      String oldValue = mConfig.get(mInfo.name(), mInfo.defaultValue());
      // The value that gets stored is the one onPreSet returns, and onPreSet may throw to cancel
      // the write.
      value = mListener.onPreSet(this, value);

      mConfig.set(mInfo.name(), value);
      // onPostSet gets the value from before the write, with the default if nothing had been
      // stored.
      mListener.onPostSet(this, oldValue);
    }
    else {
      throw new InvalidValueForPropertyError(value, mInfo.name());
    }
  }

  public String get(){
    String value = mConfig.get(mInfo.name(), mInfo.defaultValue());
    // A stored value that fails validation is replaced by the default value, which is returned
    // without being checked.
    if(!mInfo.type().validate(value)) {
      return mInfo.defaultValue();
    }
    return value;
  }

  public byte getByte() {
    // The numeric getters parse the text of get() and throw NumberFormatException when it is not a
    // number in range.
    return Byte.parseByte(get());
  }

  public int getInteger() {
    return Integer.valueOf(get());
  }

  public boolean getBoolean() {
    // Only "true", in any letter case, gives true; any other text gives false.
    return Boolean.valueOf(get());
  }

  public long getLong() {
    return new Long(get());
  }

  /**
   * Shared no-op listener: onPreSet returns the value unchanged and onPostSet does nothing.
   */
  static PropertySetListener sListener = new PropertySetListener() {
    @Override
    public String onPreSet(Property property, String value) throws InvalidValueForPropertyError {
      return value;
    }

    @Override
    public void onPostSet(Property property, String value) {
    }
  };
}
