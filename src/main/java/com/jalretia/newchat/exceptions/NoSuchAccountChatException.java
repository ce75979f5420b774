/*
 * Chat error with the INVALID_CHAT_ACCOUNT code whose account name is kept for getAccountName and
 * also added as the "account" detail.
 */
package com.jalretia.newchat.exceptions;

import com.jalretia.lib.Error.ErrorCode;

public class NoSuchAccountChatException extends ChatException
{
    private final String mAccountName;

    public NoSuchAccountChatException(String accountName)
    {
        super( ErrorCode.INVALID_CHAT_ACCOUNT );
        mAccountName = accountName;
        setDetail( "account", mAccountName );
    }

    public String getAccountName() {
      return mAccountName;
    }
}
