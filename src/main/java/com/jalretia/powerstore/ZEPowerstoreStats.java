/*
 * Declares a statistics collector for a powerstore run: register moved items, amounts read and
 * written and the last policies, close with an optional final moved count, and report the last
 * outcome and a JSON view.
 */
package com.jalretia.powerstore;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;

@SuppressWarnings({"ClassWithTooManyMethods", "ResultOfObjectAllocationIgnored", "StringToUpperCaseOrToLowerCaseWithoutLocale", "DefaultFileTemplate", "HardCodedStringLiteral", "StaticMethodOnlyUsedInOneClass"})
public interface ZEPowerstoreStats
{
  String getLastOutcome();

  void registerMoved(int moved);

  void registerRead(long read);

  void registerWritten(long written);

  void registerLastPolicies(String list)
    throws ZxError;

  void close()
    throws ZxError;

  void close(int moved)
    throws ZxError;

  JSONObject getStatistics();
}
