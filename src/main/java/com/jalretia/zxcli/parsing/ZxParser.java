package com.jalretia.zxcli.parsing;

import com.jalretia.lib.Error.InvalidSyntaxError;
import com.jalretia.lib.json.JSONObject;

/**
 * Implementations write parsed values into the given request object and report every failure by
 * throwing.
 */
public interface ZxParser {
  /**
   * Takes the "args" parameter passed by the user and adds them to the "request", depending on the schema set.
   * @param request the request composed with the parsed parameters
   * @param args the parameter passed through the command
   * @throws InvalidSyntaxError if there are mandatory parameters missing, if a parameter requires a value and it is missed,
   *                                if there are arguments not matching any declared parameter, if there is an empty string.
   */
  void applySchema(final JSONObject request, final String[] args) throws InvalidSyntaxError;
}
