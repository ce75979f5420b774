/*
 * Enumerates authentication outcomes, from not requested through success to several failure kinds.
 */
package com.jalretia.newchat.xmpp;

public enum AuthStatus {
  NOT_REQUESTED,
  INVALID_CREDENTIALS,
  SERVER_ERROR,
  SUCCESS,
  ACCOUNT_ON_OTHER_SERVER,
  ACCOUNT_DISABLED
}
