/*
 * Contract for turning a value of type T into a String and back again.
 */
package com.jalretia.mobile.v2.engine.actions.remote;

public interface EncoderDecoder<T> {

  T decode(String data);

  String  encode(T data);

}
