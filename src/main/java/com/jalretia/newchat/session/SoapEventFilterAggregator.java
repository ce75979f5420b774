/*
 * Guice singleton that hands the common session filter and the SOAP filter to the base aggregator,
 * in that order.
 */
package com.jalretia.newchat.session;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.newchat.soap.SoapFilter;

@Singleton
public class SoapEventFilterAggregator extends EventFilterAggregator {

  @Inject
  public SoapEventFilterAggregator(
    CommonSessionEventFilter commonSessionEventFilter,
    SoapFilter soapFilter)
  {
    super(commonSessionEventFilter, soapFilter);
  }

}
