/*
 * Unchecked exception carrying a description, declared by ZxDatatype.checkValidity for values that
 * fail validation.
 */
package com.jalretia.datatypes;

public class ZxInvalidParameterException extends RuntimeException
{
  public ZxInvalidParameterException(String description) {
    super(description);
  }
}
