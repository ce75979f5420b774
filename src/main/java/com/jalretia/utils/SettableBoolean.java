/*
 * Mutable boolean holder, false until set, that can be shared by reference so that every holder
 * sees changes to status.
 */
package com.jalretia.utils;

public class SettableBoolean
{
  public boolean status = false;
}
