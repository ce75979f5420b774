// Stand-in for the host mail server's API (org.openzal.zal): turns extension blobs into the host's internal blobs.
package org.openzal.zal;

/**
 * The stand-in host works on the API blob types themselves, so a blob is its own internal form.
 */
public class InternalOverrideFactory
{
  public static Object wrapBlob(Blob blob)
  {
    return blob;
  }

  public static Object wrapMailboxBlob(MailboxBlob blob)
  {
    return blob;
  }
}
