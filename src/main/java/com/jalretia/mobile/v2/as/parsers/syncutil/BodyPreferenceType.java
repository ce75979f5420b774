/*
 * Maps the four body preference kinds to and from the integer codes 1 to 4 in declaration order,
 * so PlainText is 1 and Mime is 4.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

public enum BodyPreferenceType
{
  PlainText,
  Html,
  Rtf,
  Mime;

  public static BodyPreferenceType
  fromCode( int checker )
  {
    switch( checker ) {
      case 1:
        return PlainText;
      case 2:
        return Html;
      case 3:
        return Rtf;
      case 4:
        return Mime;
    }

    // Any code outside 1 to 4, such as 0 or 5, throws rather than returning null.
    throw new UnsupportedOperationException( "Invalid body preference type " + checker );
  }

  public int toCode()
  {
    switch( this ) {
      case PlainText:
        return 1;

      case Html:
        return 2;

      case Rtf:
        return 3;

      case Mime:
        return 4;
    }

    throw new RuntimeException();
  }

}
