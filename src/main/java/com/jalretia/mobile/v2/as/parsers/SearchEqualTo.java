/*
 * Immutable holder for an equality search condition: a link id and a value, each wrapped in an
 * Optional once at construction and returned as that same instance on every get.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.commands.Optional;

public class SearchEqualTo {
  private final Optional<String> mLinkId;
  private final Optional<String> mValue;

  public SearchEqualTo(String linkId, String value) {
    mLinkId = new Optional<>(linkId);
    mValue = new Optional<>(value);
  }

  public Optional<String> getLinkId() {
    return mLinkId;
  }

  public Optional<String> getValue() {
    return mValue;
  }
}
