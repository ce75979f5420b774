/*
 * Converts an integer MIME support code into one of three levels.
 */
package com.jalretia.mobile.v2.as.parsers;

public enum MimeSupport {
  Never,
  OnlySMIME,
  AlwaysMIME;

  public static MimeSupport fromCode(int code) {
    switch (code) {
      case 0: return MimeSupport.Never;
      case 1: return MimeSupport.OnlySMIME;
      // Any code other than 0 or 1, such as 5 or -1, lands here.
      default: return MimeSupport.AlwaysMIME;
    }
  }
}
