/*
 * Holds the HSM policies to run. They are parsed either from one custom policy string or, when
 * that is null, from each policy string configured on the server. An invalid policy is still kept,
 * but it clears the validity flag for the whole set.
 */
package com.jalretia.powerstore;

import com.jalretia.lib.Error.UnableToLoadHSMConfigurationError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.powerstore.hsm.HSMPolicy;

import java.util.ArrayList;
import java.util.Iterator;

import org.openzal.zal.Server;

@SuppressWarnings("unused")
public class ZEPowerstoreHSMPolicies implements Iterable<HSMPolicy>
{

  private ArrayList<HSMPolicy> mPolicies = new ArrayList<HSMPolicy>();
  private boolean              mIsValid  = true;

  /**
   * A server is needed only when no custom policy is given; if both are null,
   * UnableToLoadHSMConfigurationError is thrown.
   */
  public ZEPowerstoreHSMPolicies(Server server, String customPolicy)
    throws ZxError
  {
    if (customPolicy == null) {
      if (server == null) {
        throw new UnableToLoadHSMConfigurationError();
      }
      for (String policyString : server.getHsmPolicy()) {
        HSMPolicy hsm = new HSMPolicy(policyString);
        mPolicies.add(hsm);
        if (!hsm.isValid()) {
          mIsValid = false;
        }
      }

    } else {
      HSMPolicy hsm = new HSMPolicy(customPolicy);
      mPolicies.add(hsm);
      if (!hsm.isValid()) {
        mIsValid = false;
      }
    }
  }

  /**
   * Assumes at least one policy; on an empty list ArrayList.get throws IndexOutOfBoundsException.
   */
  public HSMPolicy getFirst()
  {
    return mPolicies.get(0);
  }

  @Override
  public Iterator<HSMPolicy> iterator()
  {
    Iterator<HSMPolicy> it_policy = mPolicies.iterator();

    return it_policy;
  }

  public Boolean isEmpty()
  {
    return mPolicies.size() <= 0;
  }

  public Boolean isValid()
  {
    return mIsValid;
  }

  public int getSize()
  {
    return mPolicies.size();
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();

    for (HSMPolicy hsm : this) {
      sb.append("[").append(hsm.toString()).append("]").append(", ");
    }
    // Cuts the trailing ", " after the last entry, so "[a], [b], " becomes "[a], [b]". With no
    // policies there is no comma and "" is returned.
    int end = sb.lastIndexOf(",");
    if (end < 0) {
      return "";
    }
    return sb.substring(0, end);
  }
}
