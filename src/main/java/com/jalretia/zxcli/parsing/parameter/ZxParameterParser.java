package com.jalretia.zxcli.parsing.parameter;

import com.jalretia.lib.Error.InvalidSyntaxError;

/**
 * Swapping implementations changes how values are converted without changing how arguments are
 * bound to the schema.
 */
public interface ZxParameterParser {
  /**
   * Converts the string argument to the type passed, if it is possible. It is implementation specific how the conversion is done.
   * @param type the class being the type of the argument
   * @param argument the string of the parameter passed through the command
   * @return the parsed parameter ready to be put in the request
   * @throws InvalidSyntaxError if the type is unsupported or if the parameter could not be converted
   */
  Object getValue(final Class type, final String argument) throws InvalidSyntaxError;
}
