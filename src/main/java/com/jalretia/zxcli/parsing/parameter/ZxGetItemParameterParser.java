/*
 * Converts an argument string into a value of the requested class for item lookups. Numbers,
 * booleans, strings, ZxDatatype subclasses and UUIDs are handled as in ZxDefaultParameterParser.
 * Dates are parsed here against three formats and returned as epoch milliseconds plus 999. Every
 * failure inside the outer try, including the date errors, is rethrown as
 * InvalidArgumentTypeError.
 */
package com.jalretia.zxcli.parsing.parameter;

import com.jalretia.datatypes.ZxDatatype;
import com.jalretia.lib.Error.EmptyStringError;
import com.jalretia.lib.Error.InvalidArgumentTypeError;
import com.jalretia.lib.Error.InvalidBooleanError;
import com.jalretia.lib.Error.InvalidDateError;
import com.jalretia.lib.Error.InvalidSyntaxError;
import com.jalretia.lib.Error.UnknownTypeError;
import com.jalretia.utils.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class ZxGetItemParameterParser implements ZxParameterParser {
  @Override
  public Object getValue(final Class type, final String argument) throws InvalidSyntaxError {
    try {
      if (type.equals(Integer.class)) {
        return Integer.valueOf(argument);
      } else if (type.equals(Long.class)) {
        return Long.valueOf(argument);
      } else if (type.equals(Short.class)) {
        return Short.valueOf(argument);
      } else if (type.equals(Boolean.class)) {
        if (argument.equalsIgnoreCase("true")
           || argument.equalsIgnoreCase("yes")
           || argument.equalsIgnoreCase("enable"))
        {
          // Accepted words are compared ignoring case: true, yes and enable give true; false, no
          // and disable give false.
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
        try {
          if (argument.equalsIgnoreCase("last")
            || argument.equalsIgnoreCase("first")) {
            // The keywords last and first give null rather than a timestamp.
            return null;
          } else {
            final DateFormat df1 = DateUtils.createDateFormat();
            final DateFormat df2 = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            final DateFormat df3 = new SimpleDateFormat("dd/MM/yyyy");
            // Formats are tried in order: DateUtils.createDateFormat, then dd/MM/yyyy HH:mm, then
            // dd/MM/yyyy. The first one that DateUtils.canParse accepts is used to parse.
            if(DateUtils.canParse(df1, argument)) {
              // Adds 999 ms to the parsed instant. For example, "01/02/2020" falls to the third
              // format, which parses it as 1 February 2020 at midnight in the default time zone,
              // and the result is that moment plus 999 ms.
              return df1.parse(argument).getTime() + 999;
            } else if(DateUtils.canParse(df2, argument)) {
              return df2.parse(argument).getTime() + 999;
            } else if(DateUtils.canParse(df3, argument)) {
              return df3.parse(argument).getTime() + 999;
            } else {
              // This throw and the one in the ParseException handler are both inside the outer
              // try, so callers receive InvalidArgumentTypeError instead of InvalidDateError.
              throw new InvalidDateError(argument);
            }
          }
        } catch (ParseException ex) {
          throw new InvalidDateError(argument, ex.getMessage());
        }
      } else if (type.equals(String.class)
                  || type.getSuperclass().equals(ZxDatatype.class)) {
        // An empty string is rejected for String and for ZxDatatype subclasses alike.
        if (argument.length() == 0) {
          throw new EmptyStringError();
        } else {
          return argument;
        }
      } else if (type.equals(UUID.class)) {
        // Only validates the format; the string itself is returned.
        UUID.fromString(argument);
        return argument;
      }
    } catch(Throwable ex) {
      throw new InvalidArgumentTypeError(argument, type.getName());
    }

    // Reached only for a type that matched none of the branches.
    throw new UnknownTypeError(type.getName());
  }
}
