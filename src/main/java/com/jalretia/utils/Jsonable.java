/*
 * Defines a one-method interface; implementers return their representation as an untyped Object
 * from toJSON.
 */
package com.jalretia.utils;

public interface Jsonable
{
  Object toJSON();
}
