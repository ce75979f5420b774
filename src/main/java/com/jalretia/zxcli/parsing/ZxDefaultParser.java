/*
 * Fills a JSON request from command-line arguments according to a parameter schema, converting
 * each value with ZxDefaultParameterParser. An argument whose position falls on a mandatory schema
 * entry is bound to that entry. Any other argument is looked up by name, and when it matches, the
 * argument after it becomes its value. The arguments consumed this way are then compared with the
 * total to reject leftovers.
 */
package com.jalretia.zxcli.parsing;

import com.jalretia.lib.Error.InvalidSyntaxError;
import com.jalretia.lib.Error.MandatoryParametersMissingError;
import com.jalretia.lib.Error.MissingValueForParameterError;
import com.jalretia.lib.Error.TooManyArgumentsError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.parsing.parameter.ZxDefaultParameterParser;
import com.jalretia.zxcli.parsing.parameter.ZxParameterParser;

import java.util.ArrayList;
import java.util.List;

public class ZxDefaultParser implements ZxParser {
  private final ZxCLIParameter[] mSchema;
  private final ZxParameterParser mParameterParser;

  public ZxDefaultParser(ZxCLIParameter[] schema) {
    mParameterParser = new ZxDefaultParameterParser();
    mSchema = schema;
  }

  @Override
  public void applySchema(final JSONObject request, final String[] args) throws InvalidSyntaxError {
    final ZxCLIParameter[] mandatoryParameters = getMandatoryParameters();
    // Only the count is checked here. With two mandatory entries, a single argument throws before
    // any value is applied.
    if (args.length < mandatoryParameters.length) {
      throw new MandatoryParametersMissingError();
    }
    int mandatory = 0;
    int optionals = 0;
    final int arguments = args.length;
    for (int i = 0; i < args.length; i++) {
      // Binding is by position: args[i] goes to mSchema[i] only if that entry is mandatory, so
      // mandatory entries must come first in the schema for this to line up.
      if(i < mSchema.length && mSchema[i].isMandatory()) {
        mSchema[i].applyValue(mParameterParser, request ,args[i]);
        mandatory++;
      } else {
        // The loop does not skip the value after a matched name, so that value is visited next and
        // also looked up by name; unmatched arguments are only counted by the final check.
        final ZxCLIParameter param = searchInSchema(args[i]);
        if(param != null) {
          if(i+1 >= args.length) {
            throw new MissingValueForParameterError(args[i]);
          } else {
            param.applyValue(mParameterParser, request ,args[i + 1]);
            optionals++;
          }
        }
      }
    }
    // Each matched name accounts for two arguments. With one mandatory entry, {"a", "dry_run",
    // "true"} gives 3 > 1 + 2, which is false, so it passes; adding "x" gives 4 > 3 and throws.
    if(arguments > mandatory + 2*optionals) {
      throw new TooManyArgumentsError();
    }
  }

  /**
   * Exact, case-sensitive match in schema order; null when no name matches.
   */
  private ZxCLIParameter searchInSchema(String paramName) {
    for(ZxCLIParameter parameter : mSchema) {
      if(parameter.getName().equals(paramName)) {
        return parameter;
      }
    }
    return null;
  }

  /**
   * Collects mandatory entries in schema order; applySchema uses only the array's length.
   */
  private ZxCLIParameter[] getMandatoryParameters() {
    final List<ZxCLIParameter> mandatoryParams = new ArrayList<ZxCLIParameter>();
    for(ZxCLIParameter parameter : mSchema) {
      if(parameter.isMandatory()) {
        mandatoryParams.add(parameter);
      }
    }
    return mandatoryParams.toArray(new ZxCLIParameter[mandatoryParams.size()]);
  }

}
