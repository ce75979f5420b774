/*
 * Holds renewal bytes from an array or from a whole file. The no-argument form shares one
 * zero-length array, which LicenseValidator rejects as an empty license.
 */
package com.jalretia.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class RawRenewLicense {
    public  byte[] data;
    private static final byte EMPTY[] = new byte[0];

    public RawRenewLicense(byte[] data) {
        this.data = data;
    }

    public RawRenewLicense(File file) throws IOException {
        data = IOUtils.toByteArray(new FileInputStream(file));
    }

    public RawRenewLicense() {
        data = EMPTY;
    }
}
