/*
 * Applies a parameter schema to command-line arguments with the same binding rules as
 * ZxDefaultParser, but converts values with ZxGetItemParameterParser, which reads dates
 * differently. Mandatory entries are bound by position, and the others are read as name/value
 * pairs. A final count rejects arguments that were neither bound nor consumed.
 */
package com.jalretia.zxcli.parsing;

import com.jalretia.lib.Error.InvalidSyntaxError;
import com.jalretia.lib.Error.MandatoryParametersMissingError;
import com.jalretia.lib.Error.MissingValueForParameterError;
import com.jalretia.lib.Error.TooManyArgumentsError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.parsing.parameter.ZxGetItemParameterParser;
import com.jalretia.zxcli.parsing.parameter.ZxParameterParser;

import java.util.ArrayList;
import java.util.List;

public class ZxGetItemParser implements ZxParser {
  private final ZxCLIParameter[] mSchema;
  private final ZxParameterParser mParameterParser;

  public ZxGetItemParser(ZxCLIParameter[] schema) {
    mParameterParser = new ZxGetItemParameterParser();
    mSchema = schema;
  }

  @Override
  public void applySchema(final JSONObject request, final String[] args) throws InvalidSyntaxError {
    final ZxCLIParameter[] mandatoryParameters = getMandatoryParameters();
    // This is a count check only: it does not verify that the first arguments land on the
    // mandatory entries.
    if (args.length < mandatoryParameters.length) {
      throw new MandatoryParametersMissingError();
    }
    int mandatory = 0;
    int optionals = 0;
    final int arguments = args.length;
    for (int i = 0; i < args.length; i++) {
      // Positional binding works only while mandatory entries precede the optional ones in
      // mSchema.
      if(i < mSchema.length && mSchema[i].isMandatory()) {
        mSchema[i].applyValue(mParameterParser, request ,args[i]);
        mandatory++;
      } else {
        // After a name matches, the next iteration looks up its value as a name too; a
        // non-matching argument is silently passed over here.
        final ZxCLIParameter param = searchInSchema(args[i]);
        if(param != null) {
          // A parameter name given as the last argument has no value to apply.
          if(i+1 >= args.length) {
            throw new MissingValueForParameterError(args[i]);
          } else {
            param.applyValue(mParameterParser, request ,args[i + 1]);
            optionals++;
          }
        }
      }
    }
    // Example: two mandatory values plus one name/value pair give mandatory = 2 and optionals = 1,
    // allowing 2 + 2 = 4 arguments; a fifth throws TooManyArgumentsError.
    if(arguments > mandatory + 2*optionals) {
      throw new TooManyArgumentsError();
    }
  }

  /**
   * Returns the first entry whose name equals paramName exactly, or null.
   */
  private ZxCLIParameter searchInSchema(String paramName) {
    for(ZxCLIParameter parameter : mSchema) {
      if(parameter.getName().equals(paramName)) {
        return parameter;
      }
    }
    return null;
  }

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
