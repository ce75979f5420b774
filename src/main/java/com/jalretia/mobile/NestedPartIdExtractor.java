/*
 * Builds a dotted part id such as 1.2 by walking from a message part up its parents, prepending
 * each nonzero part number and stopping below the root; it yields 0 when nothing was appended.
 */
package com.jalretia.mobile;

import org.openzal.zal.MPartInfo;

public class NestedPartIdExtractor {


  public String getPartId(MPartInfo messagePart) {
    String partId = "";
    MPartInfo tmpParent = messagePart;
    while(tmpParent != null && tmpParent.getParent() != null) {
      if (tmpParent.getPartNum() == 0) {
        tmpParent = tmpParent.getParent();
        continue;
      }
      partId = tmpParent.getPartNum() + partId;
      tmpParent = tmpParent.getParent();
      if (tmpParent != null && tmpParent.getParent() != null)
        partId = "." + partId;
    }
    return partId.isEmpty() ? "0" : partId;
  }
}
