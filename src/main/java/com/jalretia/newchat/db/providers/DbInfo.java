/*
 * Carries one integer version; the no-argument constructor leaves it at zero, the not-initialized
 * marker.
 */
package com.jalretia.newchat.db.providers;

public class DbInfo {
  private static final int DB_NOT_INITIALIZED = 0;

  public int mVersion = DB_NOT_INITIALIZED;

  public DbInfo() {
    mVersion = DB_NOT_INITIALIZED;
  }

  public DbInfo( int version ) {
    mVersion = version;
  }

  public int getVersion() {
    return mVersion;
  }
}
