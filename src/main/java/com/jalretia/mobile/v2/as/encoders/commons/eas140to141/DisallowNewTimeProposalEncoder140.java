/*
 * Writes the disallow-new-time-proposal setting as one integer tag, passing the caller's int
 * through unchanged with no range check.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas140to141;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.DisallowNewTimeProposalEncoder;

import java.io.IOException;

public class DisallowNewTimeProposalEncoder140 implements DisallowNewTimeProposalEncoder
{
  private static final int TAG_DISALLOW_NEW_TIME_PROPOSAL = 0x023F;

  @Override
  public void encode( AsWriter writer, int disallow ) throws IOException
  {
    writer.writeTagWithContent( TAG_DISALLOW_NEW_TIME_PROPOSAL, disallow  );
  }
}
