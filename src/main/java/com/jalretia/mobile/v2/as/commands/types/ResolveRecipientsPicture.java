/*
 * Holds the two limits of the Picture option as Optionals set once by the constructor, so an
 * omitted limit stays absent rather than reading as zero; the getters return each Optional
 * unopened.
 */
package com.jalretia.mobile.v2.as.commands.types;

import com.jalretia.mobile.v2.as.commands.Optional;

/**
 * The Picture option of ResolveRecipients: the largest picture size and the number of pictures.
 */
public class ResolveRecipientsPicture
{
  private final Optional<Integer> mMaxSize;
  private final Optional<Integer> mMaxPictures;

  public ResolveRecipientsPicture(Optional<Integer> maxSize, Optional<Integer> maxPictures)
  {
    mMaxSize = maxSize;
    mMaxPictures = maxPictures;
  }

  public Optional<Integer> getMaxSize()
  {
    return mMaxSize;
  }

  public Optional<Integer> getMaxPictures()
  {
    return mMaxPictures;
  }
}
