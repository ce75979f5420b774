/*
 * Builds a search encoder for one request context. It combines a context-specific email data
 * encoder with a search-result encoder and a rights-license encoder, both of which are injected
 * once and shared by every encoder this factory creates.
 */
package com.jalretia.mobile.v2.as.encoders.eas141;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.encoders.commons.SearchEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.SearchResultEncoder120;
import com.jalretia.mobile.v2.as.encoders.factories.EmailApplicationDataEncoderFactory;

@Singleton
public class SearchEncoderFactory141
{
  private EmailApplicationDataEncoderFactory mEmailApplicationDataEncoderFactory;
  private final SearchResultEncoder120 mSearchResultEncoder;
  private final RightManagementLicenseEncoder141 mRightManagementLicenseEncoder;

  @Inject
  public SearchEncoderFactory141(EmailApplicationDataEncoderFactory emailApplicationDataEncoderFactory,
                                 SearchResultEncoder120 searchResultEncoder,
                                 RightManagementLicenseEncoder141 rightManagementLicenseEncoder) {
    mEmailApplicationDataEncoderFactory = emailApplicationDataEncoderFactory;
    mSearchResultEncoder = searchResultEncoder;
    mRightManagementLicenseEncoder = rightManagementLicenseEncoder;
  }

  /**
   * Returns a new SearchEncoder on each call. Only the email application data encoder depends on
   * the context, so it is created here from its factory instead of being held as a field.
   */
  public SearchEncoder create(Context context) {
    return new SearchEncoder(
        mEmailApplicationDataEncoderFactory.create(context),
        mSearchResultEncoder,
        mRightManagementLicenseEncoder
    );
  }
}
