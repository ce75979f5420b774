package com.jalretia.newchat.db.migration;

import com.jalretia.newchat.exceptions.ChatDbException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class MessageInfo {
  private final ResultSet mRs;

  private String mUuid;
  private int mMessageType;
  private String mSenderAddress;
  private String mDestAddress;
  private Timestamp mTimestamp;
  private String mMessageText;
  private boolean mSent;
  private boolean mRead;

  public MessageInfo(ResultSet rs) {
    mRs = rs;
  }

  public MessageInfo build() throws ChatDbException {
    try {
      mUuid = mRs.getString("UUID");
      mMessageType = mRs.getInt("MSG_TYPE");
      mSenderAddress = mRs.getString("MSG_SENDER");
      mDestAddress = mRs.getString("MSG_DEST");
      mTimestamp = mRs.getTimestamp("TIME_SENT");
      mMessageText = mRs.getString("MSG_TEXT");
      mSent = mRs.getBoolean("IS_SENT");
      mRead = mRs.getBoolean("IS_READ");
    } catch (SQLException e) {
      ChatDbException newEx = new ChatDbException(e.getMessage());
      newEx.initCause(e);
      throw newEx;
    }
    return this;
  }

  public String getUuid() {
    return mUuid;
  }

  public int getMessageType() {
    return mMessageType;
  }

  public String getSenderAddress() {
    return mSenderAddress;
  }

  public String getDestAddress() {
    return mDestAddress;
  }

  public Timestamp getTimestamp() {
    return mTimestamp;
  }

  public String getMessageText() {
    return mMessageText;
  }

  public boolean isSent() {
    return mSent;
  }

  public boolean isRead() {
    return mRead;
  }
}
