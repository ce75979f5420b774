package com.jalretia.newchat.encoding;

/**
 * Encoded form of an event, built by an EncoderFactory
 */
public interface Encoder
{

}
