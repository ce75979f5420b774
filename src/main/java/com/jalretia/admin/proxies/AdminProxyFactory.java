/*
 * Guice assisted-injection factory for AdminProxy; the @Assisted names match the constructor's, so
 * its two extractor parameters of the same type are told apart.
 */
package com.jalretia.admin.proxies;

import com.google.inject.assistedinject.Assisted;

public interface AdminProxyFactory {
  public AdminProxy create(
    String requestName, @Assisted(value = "initialInformationExtractor") AdditionalInformationExtractor initialInformationExtractor,
    @Assisted(value = "additionalInformationExtractor") AdditionalInformationExtractor additionalExtractor
  );
}
