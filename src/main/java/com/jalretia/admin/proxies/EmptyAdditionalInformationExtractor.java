/*
 * Extractor that contributes nothing. It returns a new mutable empty map on each call, so
 * getFailedAdminAction can still add its "reason" entry.
 */
package com.jalretia.admin.proxies;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

public class EmptyAdditionalInformationExtractor implements AdditionalInformationExtractor {
  @Override
  public Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext request) {
    return new HashMap<>();
  }
}
