// Stand-in for the host mail server's API (org.openzal.zal): file helpers.
package org.openzal.zal.lib;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ZalIOUtils
{
  /**
   * Makes a hard link at target to the file at source.
   */
  public static void link(String source, String target) throws IOException
  {
    Files.createLink(Paths.get(target), Paths.get(source));
  }
}
