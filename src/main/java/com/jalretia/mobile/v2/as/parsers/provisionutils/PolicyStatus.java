/*
 * Lets status enums expose their numeric code through getCode.
 */
package com.jalretia.mobile.v2.as.parsers.provisionutils;

public interface PolicyStatus {
    int getCode();
}
