/*
 * Converts the current row of a ResultSet into one object of type T.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetParser<T>
{
  T readFromResultSet(ResultSet resultSet) throws SQLException;
}
