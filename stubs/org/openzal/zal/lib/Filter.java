// Stand-in for the host mail server's API (org.openzal.zal): a filter chain over values of one type.
package org.openzal.zal.lib;

public interface Filter<T>
{
  /**
   * @return true when the value is to be left out.
   */
  boolean filterOut(T value);

  void setChildFilter(Filter<T> filter);
}
