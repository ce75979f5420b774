/*
 * Finds the schema version in two steps. It first asks the JDBC metadata whether a DBINFO table
 * exists, and only then runs the select and reads the version from the first row. A missing table
 * and an empty table both give a DbInfo built with no arguments. The handler comes from a
 * HandlerSource, either fixed or asking a Guice Provider on every use.
 */
package com.jalretia.newchat.db.mappers;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.jalretia.newchat.db.DbHandler;
import com.jalretia.newchat.db.DbHandlerImpl;
import com.jalretia.newchat.db.providers.DbInfo;
import com.jalretia.newchat.db.sql.DbInfoSelectStatement;
import com.jalretia.newchat.db.sql.SqlClosure;
import com.jalretia.newchat.exceptions.ChatDbException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the database version; a database without the DbInfo table is version 0 (not created yet).
 */
public class DbInfoMapper extends AbstractMapper<DbInfo>
{
  private final HandlerSource mSource;

  public DbInfoMapper(final DbHandler dbHandler)
  {
    // Wraps a handler that is already built.
    this(fixed(dbHandler));
  }

  /**
   * The handler being started reads its own version through this mapper, so it is taken lazily.
   */
  @Inject
  public DbInfoMapper(final Provider<DbHandlerImpl> dbHandler)
  {
    this(new HandlerSource()
    {
      @Override
      public DbHandler get()
      {
        // Provider.get runs each time a handler is needed, never in the constructor.
        return dbHandler.get();
      }
    });
  }

  private DbInfoMapper(HandlerSource source)
  {
    super(source);
    // Kept here as well because get() needs the source for the metadata check before abstractFind.
    mSource = source;
  }

  private static HandlerSource fixed(final DbHandler dbHandler)
  {
    return new HandlerSource()
    {
      @Override
      public DbHandler get()
      {
        return dbHandler;
      }
    };
  }

  public DbInfo get() throws ChatDbException
  {
    boolean exists = new SqlClosure<Boolean>(mSource.get())
    {
      @Override
      public Boolean execute(Connection connection) throws ChatDbException
      {
        try
        {
          // Looks up the name DBINFO exactly as given; any row in the result counts as the table
          // existing.
          ResultSet rs = connection.getMetaData().getTables(null, null, "DBINFO", null);
          try
          {
            return rs.next();
          }
          finally
          {
            rs.close();
          }
        }
        catch (SQLException e)
        {
          ChatDbException newEx = new ChatDbException(e.getMessage());
          newEx.initCause(e);
          throw newEx;
        }
      }
    }.execute();
    if (!exists)
    {
      return new DbInfo();
    }
    return abstractFind(new DbInfoSelectStatement());
  }

  @Override
  protected DbInfo load(ResultSet rs) throws ChatDbException
  {
    try
    {
      // Only the first row is read, and any further rows are ignored.
      if (rs.next())
      {
        return new DbInfo(rs.getInt("version"));
      }
      return new DbInfo();
    }
    catch (SQLException e)
    {
      ChatDbException newEx = new ChatDbException(e.getMessage());
      newEx.initCause(e);
      throw newEx;
    }
  }
}
