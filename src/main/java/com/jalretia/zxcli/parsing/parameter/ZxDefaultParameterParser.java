/*
 * Converts one argument string into a value of the requested class, trying the supported types in
 * a fixed order. Any throwable raised while converting, including its own InvalidBooleanError and
 * EmptyStringError, is rethrown as InvalidArgumentTypeError carrying the argument and the type
 * name. A type matching no branch ends in UnknownTypeError.
 */
package com.jalretia.zxcli.parsing.parameter;

import com.jalretia.datatypes.ZxDatatype;
import com.jalretia.lib.Error.EmptyStringError;
import com.jalretia.lib.Error.InvalidArgumentTypeError;
import com.jalretia.lib.Error.InvalidBooleanError;
import com.jalretia.lib.Error.InvalidSyntaxError;
import com.jalretia.lib.Error.UnknownTypeError;
import com.jalretia.zxcli.utils.CliDateFormat;

import java.util.Date;
import java.util.UUID;

public class ZxDefaultParameterParser implements ZxParameterParser {
  @Override
  public Object getValue(final Class type, final String argument) throws InvalidSyntaxError {
    try {
      if (type.equals(Integer.class)) {
        // Text such as "12a" makes valueOf throw NumberFormatException, which the catch below
        // turns into InvalidArgumentTypeError.
        return Integer.valueOf(argument);
      } else if (type.equals(Long.class)) {
        return Long.valueOf(argument);
      } else if (type.equals(Short.class)) {
        return Short.valueOf(argument);
      } else if (type.equals(Boolean.class)) {
        // Matching ignores case, so "YES" and "Enable" both give true.
        if (argument.equalsIgnoreCase("true")
          || argument.equalsIgnoreCase("yes")
          || argument.equalsIgnoreCase("enable"))
        {
          return true;
        } else if (argument.equalsIgnoreCase("false")
          || argument.equalsIgnoreCase("no")
          || argument.equalsIgnoreCase("disable"))
        {
          return false;
        } else {
          throw new InvalidBooleanError();
        }
      } else if (type.equals(Date.class)) {
        // The keywords last and first give null instead of a time; any other text goes to
        // CliDateFormat.
        if (argument.equalsIgnoreCase("last")
          || argument.equalsIgnoreCase("first"))
        {
          return null;
        } else {
          final CliDateFormat format = new CliDateFormat();
          return format.getTimeInMillis(argument);
        }
      } else if (type.equals(String.class) || type.getSuperclass().equals(ZxDatatype.class)) {
        if (argument.length() == 0) {
          throw new EmptyStringError();
        } else {
          return argument;
        }
      } else if (type.equals(UUID.class)) {
        // The parse only validates the format; the original string is returned, not a UUID object.
        UUID.fromString(argument);
        return argument;
      }
    } catch(Throwable ex) {
      throw new InvalidArgumentTypeError(argument, type.getName());
    }

    // Reached only when no branch above matched the type.
    throw new UnknownTypeError(type.getName());
  }
}
