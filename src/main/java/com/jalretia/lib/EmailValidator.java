/*
 * Accepts a string only if it holds exactly one '@' and has no comma or space from that '@'
 * onward.
 */
package com.jalretia.lib;

public class EmailValidator
{

  public EmailValidator(){

  }
  public boolean validate(String part)
  {
    int atLoc = part.indexOf('@');
    int atLocLast = part.lastIndexOf('@');
    if (atLocLast != -1) {
      String domain = part.substring(atLocLast);
      if (domain.indexOf(',') != -1 || domain.indexOf(' ') != -1) {
        return false;
      }
    }
    return atLoc != -1 && atLoc == atLocLast;
  }
}
