/*
 * A thin static layer over java.util.Base64 that picks the MIME or the basic encoder on each call.
 * A range of the input is copied out before encoding unless it already covers the whole array.
 */
package com.jalretia.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;

import org.jetbrains.annotations.NotNull;

/**
 * Base64 for MIME bodies and sync states. With lineSeparator the text is broken into lines of 76
 * characters separated by CRLF (no separator after the last line); decoding skips any character
 * outside the alphabet, line breaks included.
 */
public class FastBase64
{
  private static final byte[] CRLF = new byte[]{'\r', '\n'};

  public static String encodeToString(@NotNull byte[] data, boolean lineSeparator)
  {
    return encodeToString(data, data.length, lineSeparator);
  }

  /**
   * Encodes the first length bytes of data.
   */
  public static String encodeToString(@NotNull byte[] data, int length, boolean lineSeparator)
  {
    // For example, 10 bytes with length 6 encode only the first six, giving 8 characters.
    byte[] input = length == data.length ? data : Arrays.copyOf(data, length);
    return encoder(lineSeparator).encodeToString(input);
  }

  public static void encodeToStream(
    @NotNull byte[] data,
    int offset,
    int length,
    boolean lineSeparator,
    @NotNull OutputStream outputStream
  ) throws IOException
  {
    byte[] input = offset == 0 && length == data.length ? data : Arrays.copyOfRange(data, offset, offset + length);
    // The encoded ASCII bytes are written to the stream in a single write call.
    outputStream.write(encoder(lineSeparator).encode(input));
  }

  public static byte[] decode(@NotNull byte[] encoded)
  {
    return Base64.getMimeDecoder().decode(encoded);
  }

  private static Base64.Encoder encoder(boolean lineSeparator)
  {
    return lineSeparator ? Base64.getMimeEncoder(76, CRLF) : Base64.getEncoder();
  }
}
