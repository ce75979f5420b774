/*
 * Holds a label-to-integer mapping built by chained addMapping calls, and answers lookups by label
 * as well as a reverse lookup by value with a fallback label.
 */
package com.jalretia.mobile;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MultipleChoice
{
  private Map<String, Integer> labelToValueMap;

  public MultipleChoice()
  {
    labelToValueMap = new HashMap<String, Integer>();
  }

  public MultipleChoice addMapping(String label, Integer value)
  {
    // A repeated label overwrites its earlier value.
    labelToValueMap.put(label, value);
    return this;
  }

  public Integer getMapping(String label)
  {
    return labelToValueMap.get(label);
  }

  public Set<String> getLabels()
  {
    return labelToValueMap.keySet();
  }

  public boolean containsMapping(String key) {
    return labelToValueMap.containsKey(key);
  }

  public String getLabelFromValue(int value, String defaultLabel)
  {
    // Linear scan; if several labels share the value, HashMap iteration order decides which one is
    // returned.
    for (final String label : labelToValueMap.keySet()) {
      final int loopValue = labelToValueMap.get(label);
      if(loopValue == value) {
        return label;
      }
    }

    return defaultLabel;
  }
}
