/*
 * Holds out-of-office settings as Optional wrappers: a body type, an integer state, start and end
 * times kept as strings, and the message text.
 */
package com.jalretia.mobile.v2.as.parsers.settings;

import com.jalretia.mobile.v2.as.commands.Optional;

public class OofData {

      private final Optional<String> mBodyType;
      private final Optional<Integer> mOofState;
      private final Optional<String> mStartTime;
      private final Optional<String> mEndTime;
      private final Optional<String> mOofMessage;

      /**
       * Wrappers are stored as given; OofParser builds each one from a local that is null when its
       * tag was absent.
       */
      public OofData(Optional<String> aBodyType, Optional<Integer> aOofState,
            Optional<String> aStartTime, Optional<String> aEndTime, Optional<String> aOofMessage) {

            mBodyType = aBodyType;
            mOofState = aOofState;
            mStartTime = aStartTime;
            mEndTime = aEndTime;
            mOofMessage = aOofMessage;
      }

      public Optional<String> getBodyType() {
            return mBodyType;
      }

      /**
       * The integer comes straight from readInt; no range is enforced here.
       */
      public Optional<Integer> getOofState() {
            return mOofState;
      }

      public Optional<String> getStartTime() {
            return mStartTime;
      }

      public Optional<String> getEndTime() {
            return mEndTime;
      }

      public Optional<String> getOofMessage() {
            return mOofMessage;
      }

}
