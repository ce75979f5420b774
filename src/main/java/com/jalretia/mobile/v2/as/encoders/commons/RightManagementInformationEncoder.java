/*
 * Declares how a rights-management information event is written to an AsWriter; its single method
 * is named encoder.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.RightManagementInformationEvent;

import java.io.IOException;

public interface RightManagementInformationEncoder {
  void encoder(AsWriter writer,RightManagementInformationEvent rightManagementInformation) throws IOException;
}
