/*
 * Holds one out-of-office reply message: three audience flags, an enabled flag, the reply text and
 * its body type.
 */
package com.jalretia.mobile.v2.as.parsers.settings;

public class OofMessageData {

      /**
       * Flags are primitive, so an absent tag reads as false and not as missing; OofMessageParser
       * sets the audience flags from the tag's presence alone.
       */
      private final boolean mAppliesToInternal;

      private final boolean mAppliesToExternalKnown;

      private final boolean mAppliesToExternalUnKnown;

      private final boolean mEnabled;

      private final String mReplyMessage;

      private final String mBodyType;

      public OofMessageData(final boolean aAppliesToInternal,
            final boolean aAppliesToExternalKnown, final boolean aAppliesToExternalUnKnown,
            final boolean aEnabled, final String aReplyMessage, final String aBodyType) {

            mAppliesToInternal = aAppliesToInternal;
            mAppliesToExternalKnown = aAppliesToExternalKnown;
            mAppliesToExternalUnKnown = aAppliesToExternalUnKnown;
            mEnabled = aEnabled;
            mReplyMessage = aReplyMessage;
            mBodyType = aBodyType;
      }

      /**
       * Autoboxes the primitive, so this getter and the other flag getters never return null.
       */
      public Boolean getAppliesToInternal() {
            return mAppliesToInternal;
      }

      public Boolean getAppliesToExternalKnown() {
            return mAppliesToExternalKnown;
      }

      public Boolean getAppliesToExternalUnKnown() {
            return mAppliesToExternalUnKnown;
      }

      public Boolean getEnabled() {
            return mEnabled;
      }

      /**
       * May be null when no reply message tag was parsed.
       */
      public String getReplyMessage() {
            return mReplyMessage;
      }

      public String getBodyType() {
            return mBodyType;
      }

}
