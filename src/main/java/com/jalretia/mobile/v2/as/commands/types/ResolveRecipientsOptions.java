/*
 * Carries the options of one ResolveRecipients request. Each option is kept as an Optional, so an
 * option the client left out stays absent instead of reading as zero. The constructor takes all
 * five values at once, and the final fields never change after it.
 */
package com.jalretia.mobile.v2.as.commands.types;

import com.jalretia.mobile.v2.as.commands.Optional;

/**
 * Options of a ResolveRecipients request: certificates, ambiguity limit, availability and
 * pictures to return.
 */
public class ResolveRecipientsOptions
{
  /**
   * The constructor stores whatever it is given, so callers pass an empty Optional, not null, for
   * a missing option. The getters return the field itself, so a null would throw
   * NullPointerException at the caller's first call on it.
   */
  private final Optional<Integer>                       mMaxCertificates;
  private final Optional<Integer>                       mCertificateRetrieval;
  private final Optional<Integer>                       mMaxAmbiguousRecipients;
  private final Optional<ResolveRecipientsAvailability> mAvailability;
  private final Optional<ResolveRecipientsPicture>      mPicture;

  public ResolveRecipientsOptions(
    Optional<Integer> maxCertificates,
    Optional<Integer> certificateRetrieval,
    Optional<Integer> maxAmbiguousRecipients,
    Optional<ResolveRecipientsAvailability> availability,
    Optional<ResolveRecipientsPicture> picture
  )
  {
    mMaxCertificates = maxCertificates;
    mCertificateRetrieval = certificateRetrieval;
    mMaxAmbiguousRecipients = maxAmbiguousRecipients;
    mAvailability = availability;
    mPicture = picture;
  }

  public Optional<Integer> getCertificateRetrieval()
  {
    return mCertificateRetrieval;
  }

  public Optional<ResolveRecipientsAvailability> getAvailability()
  {
    return mAvailability;
  }

  public Optional<ResolveRecipientsPicture> getPicture()
  {
    return mPicture;
  }
}
