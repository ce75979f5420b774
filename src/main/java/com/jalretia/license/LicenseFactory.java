/*
 * Declares how licenses are built from raw signed data, optionally combined with a saved renewal,
 * how ISP licenses are renewed, and a testing switch for implementations.
 */
package com.jalretia.license;

import com.jalretia.lib.Error.LicenseError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.license.licenses.ISPLicense;
import com.jalretia.license.licenses.License;

import java.io.UnsupportedEncodingException;

public interface LicenseFactory
{
   void setIsTesting( boolean testing );

   /**
    * Returns the JSON part of raw license bytes.
    */
   String extractJsonLicense( byte[] data ) throws UnsupportedEncodingException;

   License createLicense( RawLicense rawLicense ) throws LicenseError;

   License createLicense( RawLicense rawLicense, RawRenewLicense rawRenewLicense ) throws LicenseError;

   ISPLicense renewISPLicense( ISPLicense oldLicense, RawRenewLicense rawRenewLicense ) throws JSONException, LicenseError;
}
