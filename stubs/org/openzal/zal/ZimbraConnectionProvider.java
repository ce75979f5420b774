// Stand-in for the host mail server's API (org.openzal.zal): opens connections to the host's MariaDB database.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraDatabase;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * MariaDB on this machine (user root, empty password); system property "zal.db.url" gives another
 * JDBC URL, "zal.db.user" / "zal.db.password" other credentials. Every connection starts in the
 * "zimbra" database with auto-commit off; the schema is created on first use.
 */
public class ZimbraConnectionProvider implements ZimbraDatabase.ConnectionProvider
{
  public static final String DEFAULT_URL = "jdbc:mariadb://127.0.0.1:3306/";

  private static volatile boolean sSchemaReady = false;

  public ZimbraConnectionProvider()
  {
  }

  @NotNull
  @Override
  public Connection getConnection()
  {
    java.sql.Connection connection;
    try
    {
      // This stub opens its own JDBC connection through DriverManager, whereas the real provider
      // takes connections from the host server's database pool.
      connection = DriverManager.getConnection(
        System.getProperty("zal.db.url", DEFAULT_URL),
        System.getProperty("zal.db.user", "root"),
        System.getProperty("zal.db.password", "")
      );
    }
    catch (SQLException e)
    {
      throw new ZimbraException("unable to connect to the database: " + e.getMessage(), e);
    }
    try
    {
      if (!sSchemaReady)
      {
        synchronized (ZimbraConnectionProvider.class)
        {
          if (!sSchemaReady)
          {
            ZimbraDatabase.ensureSchema(connection);
            sSchemaReady = true;
          }
        }
      }
      connection.setCatalog(ZimbraDatabase.ZIMBRA_DB);
      connection.setAutoCommit(false);
      return new Connection(connection);
    }
    catch (SQLException e)
    {
      try { connection.close(); } catch (SQLException ignored) { }
      throw new ZimbraException("unable to prepare the database: " + e.getMessage(), e);
    }
  }
}
