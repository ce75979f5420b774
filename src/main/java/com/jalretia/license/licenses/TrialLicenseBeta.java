/*
 * Keeps the trial running at least until a given minimum end date: the end is the later of start
 * plus TRIAL_DURATION days and mMinEndDate, and every base-class check that calls getEndDate
 * follows it.
 */
package com.jalretia.license.licenses;

import com.jalretia.utils.GlobalAccountCount;

import java.util.Calendar;

public class TrialLicenseBeta extends TrialLicense
{
  private final Calendar mMinEndDate;

  public TrialLicenseBeta(
      GlobalAccountCount globalAccountCount,
      Calendar dateStart,
      Calendar minEndDate
  )
  {
    super(globalAccountCount, dateStart);
    mMinEndDate = minEndDate;
  }

  @Override
  protected Calendar getEndDate()
  {
    Calendar endDate = super.getEndDate();
    return (endDate.compareTo(mMinEndDate) > 0) ? endDate : mMinEndDate;
  }
}
