/*
 * Checks that the admin action log is filtered by month. Two actions are logged for one uniquely
 * named admin: one stamped now and one stamped a month back. getActionList for a date must then
 * return only what belongs to that date's month. The admin properties are populated from the same
 * injector before the logger is taken, as is done before any request is logged. actionsOf narrows
 * each result to this admin, so entries that other runs leave in the same log cannot change what
 * is compared.
 */
package com.jalretia.admin;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.jalretia.admin.properties.AdminProperties;
import com.jalretia.admin.properties.AdminPropertyPopulator;
import com.jalretia.base.JalretiaGuiceModule;
import org.junit.Test;
import org.openzal.zal.extension.ZalExtensionController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;

/**
 * The month filter the monthly report reads the admin log through.
 */
public class ZxAdminActivityLoggerTest
{
  @Test
  public void actionListHoldsOnlyTheActionsOfTheMonth() throws Exception
  {
    Injector injector = Guice.createInjector(new JalretiaGuiceModule(
      new ZalExtensionController(null, false),
      new WeakReference<ClassLoader>(getClass().getClassLoader())
    ));
    injector.getInstance(AdminProperties.class).populate(injector.getInstance(AdminPropertyPopulator.class));
    ZxAdminActivityLogger logger = injector.getInstance(ZxAdminActivityLogger.class);

    // The random admin name keeps these assertions apart from actions that other tests or runs
    // wrote to the same monthly log.
    String admin = "month-" + UUID.randomUUID() + "@example.com";
    Calendar lastMonth = new GregorianCalendar();
    // Calendar.add on MONTH keeps the day where it can and clamps it where it can't: from the 31st
    // it lands on the last day of a shorter previous month, which is still last month.
    lastMonth.add(Calendar.MONTH, -1);
    // Both go to this month's log file; only the time stamp differs.
    logger.addAction(new ZxAdminAction(admin, "ModifyAccount", true, "127.0.0.1", System.currentTimeMillis(), Collections.<String, String>emptyMap()));
    logger.addAction(new ZxAdminAction(admin, "DeleteAccount", true, "127.0.0.1", lastMonth.getTimeInMillis(), Collections.<String, String>emptyMap()));

    assertEquals(Collections.singletonList("ModifyAccount"), actionsOf(logger.getActionList(new Date()), admin));
    // DeleteAccount appears in neither result. It is missing from this month's result even though
    // it sits in this month's file, and missing from last month's even though its stamp is from
    // last month.
    assertEquals(Collections.<String>emptyList(), actionsOf(logger.getActionList(lastMonth.getTime()), admin));
  }

  private static List<String> actionsOf(FilterLogResult result, String admin)
  {
    List<String> actions = new ArrayList<String>();
    // adminActionList may hold any admin's actions for the month; only this admin's are kept, in
    // list order.
    for (ZxAdminAction action : result.adminActionList)
    {
      if (admin.equals(action.mAdmin))
      {
        actions.add(action.mAction);
      }
    }
    return actions;
  }
}
