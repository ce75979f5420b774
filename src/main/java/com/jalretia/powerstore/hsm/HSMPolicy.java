/*
 * Parses a policy string of the form "types:query" into item type codes and a query. The
 * constructor does the parsing once. isValid reports true only when the pattern matched and the
 * type list parsed.
 */
package com.jalretia.powerstore.hsm;

import com.jalretia.lib.log.ZELog;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openzal.zal.MailItemType;

public class HSMPolicy {

  /**
   * Group 1 stops at the first colon, so "message:before:-30day" yields types "message" and query
   * "before:-30day"; the query keeps any further colons.
   */
  private final Pattern policyPattern = Pattern.compile("([^:]+)\\s?:(.+)");
  // item type codes selected by the "all" policy keyword
  private final byte[] ALL_TYPES = {11, 16, 6, 8, 5, 9, 15, 14};

  private String mPolicyString, mQuery;
  private byte[] mTypes;
  private boolean mIsValid = false;

  public HSMPolicy(String policyString)
  {
    mPolicyString = policyString;
    Matcher m = policyPattern.matcher(policyString);
    if(m.matches())
    {
      String types = m.group(1).trim();
      this.mTypes = parseTypes(types);
      mQuery = m.group(2);
    }
  }

  public List<Integer> getTypeList()
  {
    LinkedList<Integer> types = new LinkedList<Integer>();
    for( byte b : getTypes())
      types.add( (int)b );
    return types;
  }

  public byte[] getTypes()
  {
    return mTypes;
  }

  public String getQuery()
  {
    return mQuery;
  }

  /**
   * "all" must match exactly. An unparsable list is logged, leaves the policy invalid and yields
   * an empty array. When the whole string fails to match, this is never called and mTypes stays
   * null.
   */
  private byte[] parseTypes(String policyTypes) {
    try {
      byte[] types = null;

      if (policyTypes.equals("all"))
        types = ALL_TYPES;
      else
        types = MailItemType.typeArrayFrom(policyTypes);

      mIsValid = true;
      return types;
    } catch (Exception ex) {
      ZELog.powerstore.err("Invalid HSM query string: " + mPolicyString);
    }

    return new byte[0];
  }

  public boolean isValid()
  {
    return mIsValid;
  }

  @Override
  public String toString()
  {
    return mPolicyString;
  }
}
