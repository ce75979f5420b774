// Stand-in for the host mail server's API (org.openzal.zal): kinds of data source (names as String constants), with
// their directory object classes.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.exceptions.ZimbraException;

public final class DataSourceType
{
  public static final String pop3 = "pop3";
  public static final String imap = "imap";
  public static final String rss  = "rss";
  public static final String gal  = "gal";

  public static final String pop3_OCName = "zimbraPop3DataSource";
  public static final String imap_OCName = "zimbraImapDataSource";
  public static final String rss_OCName  = "zimbraRssDataSource";
  public static final String gal_OCName  = "zimbraGalDataSource";

  private static final String[][] sTypes = {{pop3, pop3_OCName}, {imap, imap_OCName}, {rss, rss_OCName}, {gal, gal_OCName}};

  private final String mName;
  private final String mObjectClass;

  private DataSourceType(@NotNull String name, @NotNull String objectClass)
  {
    mName = name;
    mObjectClass = objectClass;
  }

  public String name()
  {
    return mName;
  }

  public String getObjectClass()
  {
    return mObjectClass;
  }

  /**
   * By type name or by object class.
   */
  public static DataSourceType fromString(String name)
  {
    if (name != null)
    {
      for (String[] type : sTypes)
      {
        if (type[0].equalsIgnoreCase(name) || type[1].equalsIgnoreCase(name))
        {
          return new DataSourceType(type[0], type[1]);
        }
      }
    }
    throw new ZimbraException("unknown data source type " + name);
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof DataSourceType && ((DataSourceType) o).mName.equals(mName);
  }

  @Override
  public int hashCode()
  {
    return mName.hashCode();
  }

  @Override
  public String toString()
  {
    return mName;
  }
}
