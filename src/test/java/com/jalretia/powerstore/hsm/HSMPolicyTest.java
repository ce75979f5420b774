/*
 * Checks how HSMPolicy parses its "types:query" string: "all" expands to a fixed list of eight
 * types, while an unknown type or a missing query makes it invalid.
 */
package com.jalretia.powerstore.hsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HSMPolicyTest
{
  @Test
  public void allSelectsTheFixedTypeList()
  {
    HSMPolicy policy = new HSMPolicy("all:is:anywhere");

    assertTrue(policy.isValid());
    assertEquals(8, policy.getTypes().length);
  }

  @Test
  public void unknownTypeOrMissingQueryIsInvalid()
  {
    HSMPolicy unknownType = new HSMPolicy("nosuchtype:before:-1day");
    assertFalse(unknownType.isValid());
    assertEquals(0, unknownType.getTypes().length);

    assertFalse(new HSMPolicy("message").isValid());
  }
}
