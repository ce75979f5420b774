/*
 * Maps the integer status codes 1 to 4 to constants and back.
 */
package com.jalretia.mobile.v2.as.parsers.provisionutils;

public enum PolicyStatusRequest implements PolicyStatus {
    Success(1),
    PartialSuccess(2),
    Failed(3),
    ProvisionedByThirdParty(4);

    private final int mCode;

    @Override
    public int getCode() {
        return mCode;
    }

    /**
     * The inverse of getCode for codes 1 to 4; for example, fromCode(2) returns PartialSuccess,
     * whose getCode is 2. Any other code, including 0, throws a RuntimeException.
     */
    public static PolicyStatusRequest fromCode(int code) {
        switch (code) {
            case 1: return Success;
            case 2: return PartialSuccess;
            case 3: return Failed;
            case 4: return ProvisionedByThirdParty;
            default: throw new RuntimeException();
        }
    }

    PolicyStatusRequest(int code) {
        mCode = code;
    }
};
