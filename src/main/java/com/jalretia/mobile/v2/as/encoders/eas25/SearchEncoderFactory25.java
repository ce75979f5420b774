/*
 * Builds a search encoder for one request context. It uses a context-specific email data encoder,
 * the SearchResultEncoder25 instance and a stub rights-license encoder, all injected once into
 * this singleton.
 */
package com.jalretia.mobile.v2.as.encoders.eas25;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.encoders.commons.SearchEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.stub.StubRightManagementLicenseEncoder;
import com.jalretia.mobile.v2.as.encoders.factories.EmailApplicationDataEncoderFactory;

@Singleton
public class SearchEncoderFactory25
{
  private EmailApplicationDataEncoderFactory mEmailApplicationDataEncoderFactory;
  private SearchResultEncoder25 mSearchResultEncoderEas1xx;
  private StubRightManagementLicenseEncoder mRightManagementLicenseEncoder;

  @Inject
  public SearchEncoderFactory25(EmailApplicationDataEncoderFactory emailApplicationDataEncoderFactory,
                                SearchResultEncoder25 searchResultEncoderEas1xx,
                                StubRightManagementLicenseEncoder rightManagementLicenseEncoder) {
    mEmailApplicationDataEncoderFactory = emailApplicationDataEncoderFactory;
    mSearchResultEncoderEas1xx = searchResultEncoderEas1xx;
    mRightManagementLicenseEncoder = rightManagementLicenseEncoder;
  }

  /**
   * A new SearchEncoder is returned on each call. The result and license encoders are shared
   * across all of them, and only the email data encoder is made per context.
   */
  public SearchEncoder create(Context context) {
    return new SearchEncoder(
        mEmailApplicationDataEncoderFactory.create(context),
        mSearchResultEncoderEas1xx,
        mRightManagementLicenseEncoder
    );
  }
}
