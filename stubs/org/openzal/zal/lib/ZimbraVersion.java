// Stand-in for the host mail server's API (org.openzal.zal): the version of the (stand-in) host.
package org.openzal.zal.lib;

public class ZimbraVersion extends Version
{
  /**
   * The version the stand-in host reports; system property "zal.host.version" changes it.
   */
  public static final String FULL_VERSION =
    System.getProperty("zal.host.version", "8.8.15") + "_GA_0001.STANDIN_64 20200101000000";
  public static final String BUILDNUM = "1";
  public static final String DATE = "20200101-0000";
  public static final String HOST = "localhost";
  public static final String PLATFORM = System.getProperty("os.name", "unknown");

  /**
   * A real host takes its version from the installed server's build information; this stub parses
   * FULL_VERSION, so "8.8.15_GA_0001..." gives 8.8.15.
   */
  public static final ZimbraVersion current = new ZimbraVersion(FULL_VERSION);

  /**
   * Leading numbers only; an empty or unreadable string gives 0.
   */
  public ZimbraVersion(String version)
  {
    super(leadingParts(version));
  }

  public ZimbraVersion(int... parts)
  {
    super(parts);
  }

  private static int[] leadingParts(String version)
  {
    if (version == null) {
      return new int[]{0};
    }
    String trimmed = version.trim();
    int end = 0;
    while (end < trimmed.length() && (Character.isDigit(trimmed.charAt(end)) || trimmed.charAt(end) == '.')) {
      end++;
    }
    String[] split = trimmed.substring(0, end).split("\\.");
    int count = 0;
    int[] parts = new int[split.length];
    for (String part : split)
    {
      if (part.isEmpty()) {
        break;
      }
      parts[count++] = Integer.parseInt(part);
    }
    if (count == 0) {
      return new int[]{0};
    }
    int[] result = new int[count];
    System.arraycopy(parts, 0, result, 0, count);
    return result;
  }
}
