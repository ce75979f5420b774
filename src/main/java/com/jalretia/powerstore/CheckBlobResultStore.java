/*
 * Collects check results in two insertion-ordered maps, one for revisions and one for current
 * items, keyed by each blob's unique key, so a later result for the same key replaces the earlier
 * one. Callers fill it with addResult or addResults, can remove entries by blob info, and can log
 * only the results whose item id is in a given list. The getters return the maps' live value
 * views, not copies, so later adds and removes show through them.
 */
package com.jalretia.powerstore;

import com.jalretia.op.ZEOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

public class CheckBlobResultStore
{
  private LinkedHashMap<String, CheckBlobResult> mItemResults;
  private LinkedHashMap<String, CheckBlobResult> mRevisionResults;

  public CheckBlobResultStore()
  {
    mItemResults = new LinkedHashMap<>();
    mRevisionResults = new LinkedHashMap<>();
  }

  public void addResults(List<CheckBlobResult> results)
  {
    for (CheckBlobResult checkBlobResult : results) {
      addResult(checkBlobResult);
    }
  }

  /**
   * Routes by isRevision to the matching map; re-adding an existing key replaces the value but
   * keeps its original insertion position.
   */
  public void addResult(CheckBlobResult result)
  {
    AbstractBlobInfo info = result.getBlobInfo();

    // For safety reason. This SHOULD never happens
    if (info == null) {
      return;
    }

    if (info.isRevision()) {
      mRevisionResults.put(info.getUniqueKey(), result);
    }
    else {
      mItemResults.put(info.getUniqueKey(), result);
    }
  }

  public Collection<CheckBlobResult> getItemResults()
  {
    return mItemResults.values();
  }

  public Collection<CheckBlobResult> getRevisionResults()
  {
    return mRevisionResults.values();
  }

  public Boolean hasItemResults()
  {
    return mItemResults.size() > 0;
  }

  public Boolean hasRevisionResults()
  {
    return mRevisionResults.size() > 0;
  }

  public int getStoreSize()
  {
    return mItemResults.size() + mRevisionResults.size();
  }

  public ArrayList<Integer> getItemIds()
  {
    return getIds(getItemResults());
  }

  public ArrayList<Integer> getRevisionIds()
  {
    return getIds(getRevisionResults());
  }

  /**
   * Returns one id per stored result in insertion order, so two results for different revisions of
   * one item give that item id twice.
   */
  private ArrayList<Integer> getIds(Collection<CheckBlobResult> results)
  {
    ArrayList<Integer> idList = new ArrayList<Integer>();

    for (CheckBlobResult result : results) {
      idList.add(result.getBlobInfo().getItemId());
    }

    return idList;
  }

  public void printItemMessageToLog(ZEOperation mOp)
  {
    printResultsToLog(mOp, getItemIds(), getItemResults());
  }

  public void printItemMessageToLog(ZEOperation mOp, List<Integer> itemIds)
  {
    printResultsToLog(mOp, itemIds, getItemResults());
  }

  public void printRevisionMessageToLog(ZEOperation mOp)
  {
    printResultsToLog(mOp, getRevisionIds(), getRevisionResults());
  }

  public void printRevisionMessageToLog(ZEOperation mOp, List<Integer> itemIds)
  {
    printResultsToLog(mOp, itemIds, getRevisionResults());
  }

  /**
   * Filters by item id, not by unique key, so every stored result of a listed item is printed;
   * contains on a List is a linear scan for each result.
   */
  private void printResultsToLog(ZEOperation mOp, List<Integer> itemIds, Collection<CheckBlobResult> resultsList)
  {
    for (CheckBlobResult result : resultsList) {
      if (itemIds.contains(result.getBlobInfo().getItemId())) {
        result.printToLog(mOp);
      }
    }
  }

  /**
   * Removes only from the item map, even when the info is a revision; removing an absent key does
   * nothing.
   */
  public void removeResultOfItem(AbstractBlobInfo info)
  {
    mItemResults.remove(info.getUniqueKey());
  }

  public void removeResultOfRevision(AbstractBlobInfo info)
  {
    mRevisionResults.remove(info.getUniqueKey());
  }

  public void removeResultOfItems(List<? extends AbstractBlobInfo> infoToRemove)
  {
    for (AbstractBlobInfo info : infoToRemove) {
      mItemResults.remove(info.getUniqueKey());
    }
  }

  public void removeResultOfRevisions(List<? extends AbstractBlobInfo> revisionToRemove)
  {
    for (AbstractBlobInfo info : revisionToRemove) {
      mRevisionResults.remove(info.getUniqueKey());
    }
  }

  /**
   * Looks the key up in both maps, so it does not need to know whether the info is a revision.
   */
  public boolean hasBlobInfo(AbstractBlobInfo info) {
    return (mItemResults.containsKey(info.getUniqueKey()) || mRevisionResults.containsKey(info.getUniqueKey()));
  }

  public void clear()
  {
    mItemResults.clear();
    mRevisionResults.clear();
  }

  @Override
  public String toString()
  {
    return "CheckBlobResultStore{" +
           "mItemResults=" + mItemResults +
           ", mRevisionResults=" + mRevisionResults +
           '}';
  }
}
