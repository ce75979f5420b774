/*
 * Reads one row of the legacy friendship table. The constructor only keeps the ResultSet, build
 * copies five named columns of the current row into fields, and the getters return those copies,
 * so they give null or false until build has run.
 */
package com.jalretia.newchat.db.migration;

import com.jalretia.newchat.exceptions.ChatDbException;

import java.sql.ResultSet;
import java.sql.SQLException;

public class FriendshipInfo {

  private final ResultSet mRs;

  private String  mUsername;
  private String  mFriend;
  private boolean mAccepted;
  private boolean mBlocked;
  private String  mNickname;

  public FriendshipInfo(ResultSet rs) {
    mRs = rs;
  }

  /**
   * The caller must have positioned the cursor first. Per JDBC, an SQL NULL in ACCEPTED or BLOCKED
   * reads as false.
   */
  public FriendshipInfo build() throws ChatDbException {
    try {
      mUsername = mRs.getString("USERNAME");
      mFriend = mRs.getString("FRIEND");
      mAccepted = mRs.getBoolean("ACCEPTED");
      mBlocked = mRs.getBoolean("BLOCKED");
      mNickname = mRs.getString("NICKNAME");
      return this;
    } catch (SQLException e) {
      // The SQLException is rewrapped as ChatDbException with the same message, and initCause
      // keeps the original stack trace.
      final ChatDbException newEx = new ChatDbException(e.getMessage());
      newEx.initCause(e);
      throw newEx;
    }
  }

  public String getUsername() {
    return mUsername;
  }

  public String getFriend() {
    return mFriend;
  }


  public boolean isAccepted() {
    return mAccepted;
  }

  public boolean isBlocked() {
    return mBlocked;
  }

  public String getNickname() {
    return mNickname;
  }

}
