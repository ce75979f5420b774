/*
 * Loads a SQL script from the classpath and exposes each kept line as a GenericStatement. Callers
 * construct it with a resource path, call populate, then iterate; iterating before populate yields
 * nothing, and each populate call appends to the same list.
 */
package com.jalretia.newchat.db.sql;

import com.jalretia.lib.Error.SQLScriptError;
import com.jalretia.lib.Error.UnableToFindSQLScriptError;
import com.jalretia.lib.Error.UnableToReadSQLScriptError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

public class SqlScriptFromResourceReader implements Iterable<GenericStatement> {

  private String mSqlResourcePath;
  private final ArrayList<GenericStatement> mSqlStrings;

  public SqlScriptFromResourceReader( String sqlResourcePath ) {
    mSqlResourcePath = sqlResourcePath;
    mSqlStrings = new ArrayList<>(0);
  }

  public SqlScriptFromResourceReader populate() throws SQLScriptError {
    // Resolved through the class loader, so the path is taken from the classpath root rather than
    // relative to this package.
    InputStream is = getClass().getClassLoader().getResourceAsStream( mSqlResourcePath );

    if( is == null ) {
      throw new UnableToFindSQLScriptError( mSqlResourcePath );
    }

    BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( is ) );

    try {
      String sqlStatement;

      // one statement per line; blank lines and "--" comments are skipped
      while( (sqlStatement = bufferedReader.readLine()) != null ) {
        // Lines are not trimmed, so an indented "--" comment or a line of only spaces still
        // becomes a statement.
        if( !sqlStatement.isEmpty() && !sqlStatement.startsWith( "--" ) ) {
          mSqlStrings.add( new GenericStatement( sqlStatement ) );
        }
      }
    } catch( IOException ex ) {
      // Statements read before the failure stay in the list.
      throw new UnableToReadSQLScriptError( mSqlResourcePath );
    }

    return this;
  }

  @Override
  public Iterator<GenericStatement> iterator() {
    return mSqlStrings.iterator();
  }
}
