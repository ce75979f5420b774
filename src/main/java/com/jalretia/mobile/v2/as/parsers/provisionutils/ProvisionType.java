/*
 * Names the two accepted policy types, each carrying the exact string that toString returns and
 * that PolicyParser compares against.
 */
package com.jalretia.mobile.v2.as.parsers.provisionutils;

public enum ProvisionType {
    MSWAPProvisioningXML("MS-WAP-Provisioning-XML"),
    MSEASProvisioningWBXML("MS-EAS-Provisioning-WBXML");

    private final String mValue;

    ProvisionType(String value) {
        mValue = value;
    }
    @Override
    public String toString() {
        return mValue;
    }
};
