/*
 * Produces a SearchEncoder for each request context. It does this by pairing an email
 * application-data encoder, built for that context by the injected factory, with search-result and
 * rights-license encoders that are injected once and shared by all results.
 */
package com.jalretia.mobile.v2.as.encoders.eas120;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.encoders.commons.SearchEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.SearchResultEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.stub.StubRightManagementLicenseEncoder;
import com.jalretia.mobile.v2.as.encoders.factories.EmailApplicationDataEncoderFactory;

@Singleton
public class SearchEncoderFactory120 {

  /**
   * These fields are not final but are assigned only in the constructor, so they stay the same for
   * the singleton's lifetime.
   */
  private EmailApplicationDataEncoderFactory mEmailApplicationDataEncoderFactory;
  private SearchResultEncoder120 mSearchResultEncoder;
  private StubRightManagementLicenseEncoder mRightManagementLicenseEncoder;

  @Inject
  public SearchEncoderFactory120(final EmailApplicationDataEncoderFactory
                                   emailApplicationDataEncoderFactory,
                                 final SearchResultEncoder120 searchResultEncoder,
                                 final StubRightManagementLicenseEncoder rightManagementLicenseEncoder) {
    mEmailApplicationDataEncoderFactory = emailApplicationDataEncoderFactory;
    mSearchResultEncoder = searchResultEncoder;
    mRightManagementLicenseEncoder = rightManagementLicenseEncoder;
  }

  /**
   * Each call asks the factory for a new context-specific data encoder, while the other two
   * arguments are the same shared instances every time.
   */
  public SearchEncoder create(final Context context) {
    return new SearchEncoder(mEmailApplicationDataEncoderFactory.create(context),
      mSearchResultEncoder, mRightManagementLicenseEncoder);
  }
}
