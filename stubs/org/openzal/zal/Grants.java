// Stand-in for the host mail server's API (org.openzal.zal): the admin-right entries found on a target.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;

import java.util.Set;

public class Grants
{
  @NotNull private final Set<ACE> mACEs;

  public Grants(@NotNull Set<ACE> aces)
  {
    mACEs = aces;
  }

  @NotNull
  public Set<ACE> getACEs()
  {
    return mACEs;
  }
}
