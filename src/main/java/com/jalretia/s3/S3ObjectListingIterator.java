/*
 * Iterates over the names returned by an S3 list request, page by page, yielding each page's
 * common prefixes before its object keys. The first listing is requested only on the first hasNext
 * or next call. Further pages are fetched only while the current listing reports that it is
 * truncated.
 */
package com.jalretia.s3;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class S3ObjectListingIterator implements Iterator<String> {

  private final AmazonS3Client         mClient;
  private final ListObjectsRequest     mListObjectsRequest;
  private Iterator<S3ObjectSummary>    mObjects;
  private Iterator<String>             mCommonPrefixes;
  private ObjectListing                mObjectListing;
  /**
   * Holds one look-ahead name; null means nothing is buffered.
   */
  private String                       mNext;

  public S3ObjectListingIterator(AmazonS3Client client, ListObjectsRequest listObjectsRequest) {
    mClient = client;
    mListObjectsRequest = listObjectsRequest;
    mObjects = null;
    mObjectListing = null;
    mNext = null;
  }

  @Override
  public boolean hasNext() {
    return mNext != null || readNext();
  }

  @Override
  public String next() {
    try {
      if (mNext == null && !readNext()) {
        throw new NoSuchElementException();
      }
      return mNext;
    }
    finally {
      // Clearing in finally consumes the buffered name even as it is returned, so the following
      // call reads onward.
      mNext = null;
    }
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  private boolean readNext() {
    if (mObjectListing == null) {
      mObjectListing = mClient.listObjects(mListObjectsRequest);
      mObjects = mObjectListing.getObjectSummaries().iterator();
      mCommonPrefixes = mObjectListing.getCommonPrefixes().iterator();
    }

    while(mCommonPrefixes.hasNext()) {
      String nextKey = mCommonPrefixes.next();
      // Any entry equal to the request's marker is skipped, so with marker "a/" a prefix "a/" is
      // never returned.
      if (mListObjectsRequest.getMarker() == null || !mListObjectsRequest.getMarker().equals(nextKey)) {
        mNext = nextKey;
        return true;
      }
    }

    while (mObjects.hasNext()) {
      String nextKey = mObjects.next().getKey();
      if (mListObjectsRequest.getMarker() == null || !mListObjectsRequest.getMarker().equals(nextKey)) {
        mNext = nextKey;
        return true;
      }
    }

    if (mObjectListing.isTruncated()) {
      mObjectListing = mClient.listNextBatchOfObjects(mObjectListing);
      mObjects = mObjectListing.getObjectSummaries().iterator();
      mCommonPrefixes = mObjectListing.getCommonPrefixes().iterator();
      // Recurses onto the new page, so a run of empty truncated pages is walked until a name
      // appears or a listing is no longer truncated.
      return readNext();
    } else {
      return false;
    }
  }

}
