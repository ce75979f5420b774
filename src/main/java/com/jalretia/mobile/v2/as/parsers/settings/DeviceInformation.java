/*
 * Carries the device details reported in a settings exchange, each as an Optional wrapper: a
 * Boolean for the outbound SMS flag and strings for the rest. The object is immutable after
 * construction, and its getters hand back the stored wrappers themselves.
 */
package com.jalretia.mobile.v2.as.parsers.settings;

import com.jalretia.mobile.v2.as.commands.Optional;

public class DeviceInformation {

      private final Optional<String> mModel;
      private final Optional<String> mImei;
      private final Optional<String> mFriendlyName;
      private final Optional<String> mOs;
      private final Optional<String> mOsLanguage;
      private final Optional<String> mPhoneNumber;
      private final Optional<String> mUserAgent;
      private final Optional<Boolean> mEnableOutboundSms;
      private final Optional<String> mMobileOperator;

      /**
       * Parameters are stored as given with no null checks, so a null wrapper passed here comes
       * back as null from its getter; eight of the nine share the type Optional<String>, so
       * argument order must match DeviceInformationParser's call exactly or values land in the
       * wrong field without a compile error.
       */
      public DeviceInformation(Optional<String> aModel, Optional<String> aImei,
            Optional<String> aFriendlyName, Optional<String> aOs, Optional<String> aOsLanguage,
            Optional<String> aPhoneNumber, Optional<String> aUserAgent,
            Optional<Boolean> aEnableOutboundSms, Optional<String> aMobileOperator) {
            mModel = aModel;
            mImei = aImei;
            mFriendlyName = aFriendlyName;
            mOs = aOs;
            mOsLanguage = aOsLanguage;
            mPhoneNumber = aPhoneNumber;
            mUserAgent = aUserAgent;
            mEnableOutboundSms = aEnableOutboundSms;
            mMobileOperator = aMobileOperator;
    }

      public Optional<String> getModel() {
            return mModel;
      }

      public Optional<String> getImei() {
            return mImei;
      }

      public Optional<String> getFriendlyName() {
            return mFriendlyName;
      }

      public Optional<String> getOs() {
            return mOs;
      }

      public Optional<String> getOsLanguage() {
            return mOsLanguage;
      }

      public Optional<String> getPhoneNumber() {
            return mPhoneNumber;
      }

      public Optional<String> getUserAgent() {
            return mUserAgent;
      }

      /**
       * The wrapped Boolean is true only when the parsed integer was 1, and null when the tag
       * never appeared.
       */
      public Optional<Boolean> getEnableOutboundSms() {
            return mEnableOutboundSms;
      }

      public Optional<String> getMobileOperator() {
            return mMobileOperator;
      }
}
