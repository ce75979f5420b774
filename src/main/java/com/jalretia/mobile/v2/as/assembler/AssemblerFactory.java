/*
 * Creates an Assembler for each Context passed in.
 */
package com.jalretia.mobile.v2.as.assembler;

import com.jalretia.mobile.v2.as.Context;

public interface AssemblerFactory
{
  public Assembler create( Context context);
}
