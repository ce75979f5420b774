/*
 * Validates a semicolon-separated address list before it is stored. The list is split into a set
 * and each address is checked. The first invalid address raises InvalidEmailError, which rejects
 * the value; otherwise a rebuilt list is returned to replace the input.
 */
package com.jalretia.core.properties;

import com.google.inject.Singleton;
import com.jalretia.lib.EmailValidator;
import com.jalretia.lib.Error.InvalidEmailError;
import com.jalretia.lib.Error.InvalidValueForPropertyError;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertySetListener;
import com.jalretia.utils.SemicolonStringDivisor;

import java.util.Set;

@Singleton
public class EmailListListener implements PropertySetListener {

  public String onPreSet (Property property, String newValue)
      throws InvalidValueForPropertyError {

    SemicolonStringDivisor divisor = new SemicolonStringDivisor();
    Set<String> parts = divisor.getParts(newValue);

    EmailValidator emailValidator = new EmailValidator();
    for (String part : parts) {
      if (!emailValidator.validate(part)) {
        throw new InvalidEmailError(part);
      }
    }
    // Rebuilt from the set, so a repeated address such as in "a@x;a@x" is stored once.
    return divisor.generateCorrectSemicolonSeparatedEmailList(parts);
  }

  public void onPostSet(Property property, String oldValue) {}
}
