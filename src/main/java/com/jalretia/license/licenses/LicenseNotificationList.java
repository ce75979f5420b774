/*
 * Collects notifications grouped by subgroup, using severity levels to decide whether a new
 * notification is appended, appended while dropping worse entries, or discarded. Iteration, size
 * and indexed access go straight to the backing list. Equality ignores order, and
 * createTemplateMap merges every notification's values into one map.
 */
package com.jalretia.license.licenses;

import com.jalretia.license.LicenseAnomalyLevel;
import com.jalretia.notifications.Notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LicenseNotificationList implements Iterable<Notification>
{
  /**
   * Backing list in insertion order; equal severities in one subgroup can leave several entries
   * side by side.
   */
  private final List<Notification> mNotificationlist = new ArrayList<Notification>();

  public void add(Notification notificationToAdd)
  {
    String subGroup = notificationToAdd.getSubGroup();

    // Only the first entry with the same subgroup decides the outcome, because the method returns
    // right after handling it.
    for (Notification notification : mNotificationlist)
    {
      if (subGroup.equals(notification.getSubGroup()))
      {
        // Example: if the existing entry is worse than the new one, the new one is appended and
        // then subgroup entries worse than the existing entry's level are removed. If the new one
        // is worse than the existing entry, neither branch matches and it is dropped.
        if (notification.getSeverityLevel().isWorseThan(notificationToAdd.getSeverityLevel()))
        {
          mNotificationlist.add(notificationToAdd);
          // The list is changed inside the for-each loop, which works only because the method
          // returns before the iterator advances again.
          removeAll(notification.getSeverityLevel(), notification.getSubGroup());
        } else if (notificationToAdd.getSeverityLevel().isSame(notification.getSeverityLevel()))
        {
          mNotificationlist.add(notificationToAdd);
        }
        return;
      }
    }

    mNotificationlist.add(notificationToAdd);
  }

  private void removeAll(LicenseAnomalyLevel licenseAnomalyLevel, String subGroup)
  {
    // An explicit iterator lets entries be deleted during the scan without a
    // ConcurrentModificationException.
    Iterator<Notification> iterator = mNotificationlist.iterator();
    while (iterator.hasNext())
    {
      Notification notification = iterator.next();
      if (subGroup.equals(notification.getSubGroup()) && notification.getSeverityLevel().isWorseThan(licenseAnomalyLevel))
      {
        iterator.remove();
      }
    }
  }

  public void addAll(LicenseNotificationList list)
  {
    for (Notification notification : list)
    {
      // Each entry passes through add, so the subgroup severity rules also apply when merging
      // lists.
      this.add(notification);
    }
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof LicenseNotificationList))
    {
      return false;
    }
    LicenseNotificationList notificationList = (LicenseNotificationList) o;

    // A size check followed by containment makes equality independent of order.
    if (mNotificationlist.size() != notificationList.mNotificationlist.size())
    {
      return false;
    }

    for (Notification notification : mNotificationlist)
    {
      if (!notificationList.mNotificationlist.contains(notification))
      {
        return false;
      }
    }

    return true;
  }

  @Override
  public Iterator<Notification> iterator()
  {
    return mNotificationlist.iterator();
  }

  public boolean isEmpty()
  {
    return mNotificationlist.isEmpty();
  }

  public int size()
  {
    return mNotificationlist.size();
  }

  public Notification get(int i)
  {
    return mNotificationlist.get(i);
  }

  @Override
  public String toString()
  {
    return mNotificationlist.toString();
  }

  public boolean containsNotification(Class<? extends Notification> notificationClass)
  {
    for (Notification notification : mNotificationlist)
    {
      // Requires an exact class match, so instances of subclasses of the requested class are not
      // counted.
      if (notification.getClass().equals(notificationClass))
      {
        return true;
      }
    }

    return false;
  }

  public Map<String, Object> createTemplateMap()
  {
    Map<String, Object> template = new HashMap<String, Object>();
    for (Notification notification : mNotificationlist)
    {
      // Every notification writes into the same map, in list order.
      notification.populateTemplateMap(template);
    }
    return template;
  }
}
