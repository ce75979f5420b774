/*
 * Bundles the filters for a log search: requester, admin, action, time range, source IP, outcome,
 * a result cap, and whether to show authentications. Fields are package-private and stored as
 * given, for reading by classes in the same package.
 */
package com.jalretia.admin;

import java.util.Calendar;

public class ZxLogSearchParameters 
{
    String requester;
    String admin;
    String actionName;
    Calendar calStart;
    Calendar calEnd;
    String fromIP;
    String outcome;
    int maxResultSize;
    boolean showAuths;
    public ZxLogSearchParameters(String requester, String admin, String actionName, Calendar calStart, Calendar calEnd, String fromIP, String outcome, int maxResultSize, boolean showAuths)
    {
        this.requester = requester;
        this.admin = admin;
        this.actionName = actionName;
        this.calStart = calStart;
        this.calEnd = calEnd;
        this.fromIP = fromIP;
        this.outcome = outcome;
        this.maxResultSize = maxResultSize;
        this.showAuths = showAuths;
    }
}
