package com.jalretia.datatypes;

/**
 * Datatype for an account id; checkValidity performs no checks and always passes.
 */
public class ZxAccountId extends ZxDatatype {
    @Override
    public void checkValidity() throws ZxInvalidParameterException {
    }
}
