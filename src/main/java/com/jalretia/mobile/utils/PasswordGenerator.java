/*
 * Builds 16-character passwords, drawing each character on its own from a 57-symbol alphabet with
 * SecureRandom.
 */
package com.jalretia.mobile.utils;

import java.security.SecureRandom;

/**
 * Random passwords for mobile devices: 16 letters and digits, without the look-alike characters
 * 0, O, 1, l and I.
 */
public class PasswordGenerator
{
  private static final String sAlphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
  private static final int    sLength   = 16;

  private final SecureRandom mRandom = new SecureRandom();

  public String generatePassword()
  {
    StringBuilder password = new StringBuilder(sLength);
    for( int i = 0; i < sLength; i++ )
    {
      // nextInt(length) gives an index from 0 to 56 with equal chance, so every symbol is equally
      // likely, and the range follows any change to sAlphabet.
      password.append(sAlphabet.charAt(mRandom.nextInt(sAlphabet.length())));
    }
    return password.toString();
  }
}
