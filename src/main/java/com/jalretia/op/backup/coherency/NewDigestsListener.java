/*
 * Store listener that collects the digests reported as newly created; item and account events are
 * ignored.
 */
package com.jalretia.op.backup.coherency;

import com.google.inject.Inject;
import com.jalretia.backup.v2.StoreEvent;
import com.jalretia.backup.v2.StoreListener;

import java.util.HashSet;
import java.util.Set;

import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;

public class NewDigestsListener implements StoreListener {

  private final HashSet<String> mNewDigests;
  @Inject
  public NewDigestsListener(){
    mNewDigests = new HashSet<>();
  }

  @Override
  public void handleDigestEvent(StoreEvent event, String digest) {
    // Digest events other than NEW are not recorded.
    if (event.equals(StoreEvent.NEW)){
      mNewDigests.add(digest);
    }

  }

  @Override
  public void handleItemEvent(StoreEvent event, ZimbraItemId item) {
  }

  @Override
  public void handleAccountEvent(StoreEvent event, ZimbraId account) {
  }

  public Set<String> getNewDigests() {
    // Returns the listener's own set rather than a copy, so later NEW events show up in it.
    return mNewDigests;
  }

  public boolean contains(String digest) {
    // Looks up the same set that getNewDigests exposes.
    return mNewDigests.contains(digest);
  }
}
