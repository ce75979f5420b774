/*
 * Validates a setting that must hold exactly one sender address. Input is split on semicolons and
 * only the first part is checked and returned, so the stored value is a single validated address.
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
public class OneEmailListListener implements PropertySetListener {

  public String onPreSet (Property property, String newValue)
      throws InvalidValueForPropertyError {

    SemicolonStringDivisor divisor = new SemicolonStringDivisor();
    Set<String> parts = divisor.getParts(newValue);

    // Input that yields no parts is rejected as a whole; this also keeps iterator().next() below
    // from throwing.
    if (parts.isEmpty()) {
      throw new InvalidEmailError(newValue);
    }
    // Any further parts are discarded without validation, so "a@x;b@y" stores only the first
    // element the set's iterator yields.
    String emailAddress = parts.iterator().next();

    EmailValidator emailValidator = new EmailValidator();
    if (!emailValidator.validate(emailAddress)) {
      throw new InvalidEmailError(emailAddress);
    }
    return emailAddress;
  }

  public void onPostSet(Property property, String oldValue) {}
}
