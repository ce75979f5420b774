/*
 * Holds a flat set of values: out-of-office state and times, a password, the device details and an
 * out-of-office message. Unlike DeviceInformation and OofData, it uses plain ints and strings, not
 * Optional wrappers, so there is no separate absent state: the integers always carry a value and
 * the strings may be null. Nothing is validated; every field is stored as passed and returned
 * unchanged.
 */
package com.jalretia.mobile.v2.as.parsers.settings;

public class SetData {

      /**
       * Primitive ints; the Integer getters autobox them and so never return null.
       */
      private final int mOofState;
      private final int mEnableOutboundSms;
      private final String mStartTime;
      private final String mEndTime;
      private final String mPassword;
      private final String mModel;
      private final String mImei;
      private final String mFriendlyName;
      private final String mOs;
      private final String mOsLanguages;
      private final String mPhoneNumber;
      private final String mUserAgent;
      private final String mMobileOperator;
      /**
       * Stored by reference, so getOofMessage returns the same OofMessageData object the caller
       * passed in.
       */
      private final OofMessageData mOofMessage;

      /**
       * Most parameters are Strings in one long run, so swapping two still compiles; callers must
       * follow this order exactly.
       */
      public SetData(final int aOofState, final int aEnableOutboundSms,
            final String aStartTime, final String aEndTime, final String aPassword,
            final String aModel, final String aImei, final String aFriendlyName,
            final String aOs, final String aOsLanguages, final String aPhoneNumber,
            final String aUserAgent, final String aMobileOperator, final OofMessageData aOofMessage) {

            mOofState = aOofState;
            mEnableOutboundSms = aEnableOutboundSms;
            mStartTime = aStartTime;
            mEndTime = aEndTime;
            mPassword = aPassword;
            mModel = aModel;
            mImei = aImei;
            mFriendlyName = aFriendlyName;
            mOs = aOs;
            mOsLanguages = aOsLanguages;
            mPhoneNumber = aPhoneNumber;
            mUserAgent = aUserAgent;
            mMobileOperator = aMobileOperator;
            mOofMessage = aOofMessage;
      }

      public Integer getOofState() {
            return mOofState;
      }

      public Integer getEnableOutboundSms() {
            return mEnableOutboundSms;
      }

      public String getStartTime() {
            return mStartTime;
      }

      public String getEndTime() {
            return mEndTime;
      }

      public String getPassword() {
            return mPassword;
      }

      public String getModel() {
            return mModel;
      }

      public String getImei() {
            return mImei;
      }

      public String getFriendlyName() {
            return mFriendlyName;
      }

      public String getOs() {
            return mOs;
      }

      public String getOsLanguages() {
            return mOsLanguages;
      }

      public String getPhoneNumber() {
            return mPhoneNumber;
      }

      public String getUserAgent() {
            return mUserAgent;
      }

      public String getMobileOperator() {
            return mMobileOperator;
      }

      public OofMessageData getOofMessage() {
            return mOofMessage;
      }

}
