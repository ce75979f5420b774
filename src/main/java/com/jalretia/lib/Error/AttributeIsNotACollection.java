/*
 * Reports that a provisioning attribute is not a collection, naming it through attribute.name(),
 * so the attribute must be non-null.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.provisioning.Attribute;

public class AttributeIsNotACollection extends ZxError {
  public AttributeIsNotACollection(Attribute attribute) {
    super(ErrorCode.ATTRIBUTE_IS_NOT_A_COLLECTION);
    setDetail("attribute", attribute.name());
  }
}
