/*
 * Contract with one method: given the provisioning service and a request context, return that
 * request's details as a map of names to string values.
 */
package com.jalretia.admin.proxies;

import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

/**
 * Reads the details of one admin SOAP request that AdminProxy logs with its action.
 */
public interface AdditionalInformationExtractor {
  Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext request);
}
