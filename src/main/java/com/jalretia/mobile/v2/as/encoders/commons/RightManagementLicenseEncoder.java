/*
 * Declares how a rights-management license event is written to an AsWriter; SearchEncoder
 * delegates license events here.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.RightManagementLicenseEvent;

import java.io.IOException;

public interface RightManagementLicenseEncoder {
  void encode(AsWriter writer, RightManagementLicenseEvent rightManagementLicense) throws IOException;
}
