/*
 * Implements the disallow-new-time-proposal encoder as a no-op: the integer flag is ignored and
 * the writer receives nothing.
 */
package com.jalretia.mobile.v2.as.encoders.commons.stub;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.DisallowNewTimeProposalEncoder;

import java.io.IOException;

public
class StubDisallowNewTimeProposalEncoder implements DisallowNewTimeProposalEncoder
{
  @Override
  public void encode(AsWriter writer, int disallow) throws IOException
  {

  }
}
