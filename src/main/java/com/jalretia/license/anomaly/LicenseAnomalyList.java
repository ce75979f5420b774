/*
 * Collects license anomalies in a HashSet, so adding an anomaly equal to one already held keeps a
 * single copy. Iteration follows the set's unspecified order, equality ignores order, and toString
 * lists the class names held.
 */
package com.jalretia.license.anomaly;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class LicenseAnomalyList implements Iterable<LicenseAnomaly> {
  private final Set<LicenseAnomaly> mAnomalyList = new HashSet<LicenseAnomaly>();

  public void add(LicenseAnomaly anomaly) {
    mAnomalyList.add(anomaly);
  }

  @Override
  public boolean equals(Object object) {
    // The instanceof test also rejects null, so equals(null) returns false.
    if (!(object instanceof LicenseAnomalyList)) {
      return false;
    }

    LicenseAnomalyList list = (LicenseAnomalyList) object;

    // A size mismatch ends the comparison early; the two passes below then confirm each side
    // contains every element of the other.
    if (mAnomalyList.size() != list.mAnomalyList.size()) {
      return false;
    }

    for (LicenseAnomaly anomaly : mAnomalyList) {
      if (!list.mAnomalyList.contains(anomaly)) {
        return false;
      }
    }
    for (LicenseAnomaly anomaly : list.mAnomalyList) {
      if (!mAnomalyList.contains(anomaly)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public String toString() {
    // Each anomaly adds its simple class name and a space, so an empty list prints an empty string
    // and a space always trails the last name.
    final StringBuilder sb = new StringBuilder(128);

    for (LicenseAnomaly anomaly : mAnomalyList) {
      sb.append(anomaly.getClass().getSimpleName()).append(" ");
    }

    return sb.toString();
  }

  @Override
  public Iterator<LicenseAnomaly> iterator() {
    // The iterator comes straight from the backing set, so calling its remove changes this list.
    return mAnomalyList.iterator();
  }

  public boolean isEmpty() {
    return mAnomalyList.isEmpty();
  }
}
