/*
 * Base type whose subclasses validate themselves and signal failure with the unchecked
 * ZxInvalidParameterException.
 */
package com.jalretia.datatypes;

public abstract class ZxDatatype {
    public abstract void checkValidity() throws ZxInvalidParameterException;
}
