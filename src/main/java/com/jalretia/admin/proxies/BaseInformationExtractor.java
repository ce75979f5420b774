/*
 * Gives subclasses one helper that copies every request parameter into the info map they are
 * building.
 */
package com.jalretia.admin.proxies;

import java.util.Map;

import org.openzal.zal.soap.ZimbraContext;

/**
 * Base of the Modify* extractors: the attributes a modify request sets are logged under their own
 * names.
 */
public class BaseInformationExtractor {
  public BaseInformationExtractor() {
  }

  /**
   * Fills and returns the caller's own map, so a parameter whose key is already present overwrites
   * the earlier value, and an empty parameter map leaves info as it was.
   */
  protected Map<String, String> extractDynamicParameters(ZimbraContext request, Map<String, String> info) {
    for (Map.Entry<String, String> entry : request.getParameterMap().entrySet()) {
      info.put(entry.getKey(), entry.getValue());
    }
    return info;
  }
}
