/*
 * Builds protocol info for an account from a client's version string.
 */
package com.jalretia.mobile.v2.engine;

import com.jalretia.mobile.EASProtocolInfo;

import org.openzal.zal.Account;

public interface EASProtocolInfoFactory
{
  EASProtocolInfo create(Account account, String easVersion);
}
