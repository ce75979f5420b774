/*
 * A SpecificAddress marking events that no user sent.
 */
package com.jalretia.newchat.address;

/**
 * The sender of events that come from no user (the server itself).
 */
public class NoneAddress extends SpecificAddress
{
  public NoneAddress()
  {
    super("");
  }
}
