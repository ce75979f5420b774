// Stand-in for the host mail server's API (org.openzal.zal): the free/busy state of a time range: "F" free, "T" tentative, "B" busy, "O" out of office.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;

public class FreeBusy
{
  @NotNull private final String mBusiest;

  public FreeBusy(@NotNull String busiest)
  {
    mBusiest = busiest;
  }

  @NotNull
  public String getBusiest()
  {
    return mBusiest;
  }
}
