/*
 * Keeps the given array by reference and builds a 32-bit int from the four bytes starting at an
 * offset.
 */
package com.jalretia.mobile.v2.as.requests;

/**
 * Reads little-endian ints out of a byte[].
 */
public class ByteToIntArray
{
  private final byte[] mByteArray;

  public ByteToIntArray(byte[] byteArray)
  {
    this.mByteArray = byteArray;
  }

  public int get(int offset)
  {
    // The masks stop negative bytes from sign-extending into higher bits. Bytes 0x01,0x02,0,0 give
    // 513, and offset+3 must lie inside the array.
    return (mByteArray[offset + 0] << 0) & 0xff
        | (mByteArray[offset + 1] << 8) & 0xff00
        | (mByteArray[offset + 2] << 16) & 0xff0000
        | (mByteArray[offset + 3] << 24) & 0xff000000;
  }
}
