/*
 * Contract for writing an integer disallowNewTimeProposal value to an AsWriter.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

public interface DisallowNewTimeProposalEncoder
{
  void encode(AsWriter asWriter, int disallowNewTimeProposal) throws IOException;
}
