/*
 * One implementation per command; EncoderFactory routes each request to it by command name.
 */
package com.jalretia.mobile.v2.as;

import com.jalretia.mobile.v2.as.encoders.Encoder;

/**
 * Picks the encoder of one command's response for the EAS version and device of a request.
 */
public interface EncoderCreator
{
  Encoder create(Context context);
}
