// Stand-in for the host mail server's API (org.openzal.zal): assorted static helpers of the host.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.calendar.ICalendarTimezone;
import org.openzal.zal.calendar.WinSystemTime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Utils
{
  @NotNull
  public static String exceptionToString(@Nullable Throwable throwable)
  {
    if (throwable == null) {
      return "null";
    }
    StringWriter writer = new StringWriter();
    throwable.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }

  /**
   * Encodes a map of metadata: a map is "d" entries "e", a list "l" values "e", a number "i" digits "e",
   * a string its length, ":", and its characters; a key is a string. Other values are written as strings.
   */
  @NotNull
  public static String encode(@NotNull Map<?, ?> map)
  {
    StringBuilder sb = new StringBuilder();
    encodeValue(sb, map);
    return sb.toString();
  }

  private static void encodeValue(StringBuilder sb, Object value)
  {
    if (value instanceof Map)
    {
      sb.append('d');
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
      {
        if (entry.getValue() == null) {
          continue;
        }
        encodeString(sb, String.valueOf(entry.getKey()));
        encodeValue(sb, entry.getValue());
      }
      sb.append('e');
    }
    else if (value instanceof Iterable || value instanceof Object[])
    {
      Iterable<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Iterable<?>) value;
      sb.append('l');
      for (Object element : values) {
        encodeValue(sb, element);
      }
      sb.append('e');
    }
    else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
    {
      sb.append('i').append(((Number) value).longValue()).append('e');
    }
    else
    {
      encodeString(sb, String.valueOf(value));
    }
  }

  private static void encodeString(StringBuilder sb, String value)
  {
    sb.append(value.length()).append(':').append(value);
  }

  /**
   * Reverse of encode: maps become Map&lt;String,Object&gt;, lists List&lt;Object&gt;, numbers Long, strings String.
   */
  @NotNull
  public static Map<String, Object> decode(@NotNull String encoded)
  {
    int[] position = {0};
    Object value = decodeValue(encoded, position);
    if (!(value instanceof Map)) {
      throw new IllegalArgumentException("Encoded metadata is not a map: " + encoded);
    }
    @SuppressWarnings("unchecked")
    Map<String, Object> map = (Map<String, Object>) value;
    return map;
  }

  private static Object decodeValue(String encoded, int[] position)
  {
    if (position[0] >= encoded.length()) {
      throw new IllegalArgumentException("Truncated metadata");
    }
    char type = encoded.charAt(position[0]);
    switch (type)
    {
      case 'd':
      {
        position[0]++;
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        while (peek(encoded, position) != 'e')
        {
          String key = (String) decodeValue(encoded, position);
          map.put(key, decodeValue(encoded, position));
        }
        position[0]++;
        return map;
      }
      case 'l':
      {
        position[0]++;
        List<Object> list = new ArrayList<Object>();
        while (peek(encoded, position) != 'e') {
          list.add(decodeValue(encoded, position));
        }
        position[0]++;
        return list;
      }
      case 'i':
      {
        int end = encoded.indexOf('e', position[0]);
        if (end < 0) {
          throw new IllegalArgumentException("Truncated number in metadata");
        }
        long number = Long.parseLong(encoded.substring(position[0] + 1, end));
        position[0] = end + 1;
        return number;
      }
      default:
      {
        int colon = encoded.indexOf(':', position[0]);
        if (colon < 0) {
          throw new IllegalArgumentException("Bad metadata at " + position[0]);
        }
        int length = Integer.parseInt(encoded.substring(position[0], colon));
        if (colon + 1 + length > encoded.length()) {
          throw new IllegalArgumentException("Truncated string in metadata");
        }
        String value = encoded.substring(colon + 1, colon + 1 + length);
        position[0] = colon + 1 + length;
        return value;
      }
    }
  }

  private static char peek(String encoded, int[] position)
  {
    if (position[0] >= encoded.length()) {
      throw new IllegalArgumentException("Truncated metadata");
    }
    return encoded.charAt(position[0]);
  }

  /**
   * Base64 with ',' in place of '/', so it can name a file.
   */
  @NotNull
  public static String encodeFSSafeBase64(@NotNull byte[] data)
  {
    return java.util.Base64.getEncoder().encodeToString(data).replace('/', ',');
  }

  /**
   * Whether the stream starts with the gzip magic bytes; a stream that supports mark is left where it was.
   */
  public static boolean isGzipped(@NotNull InputStream inputStream) throws IOException
  {
    boolean canReset = inputStream.markSupported();
    if (canReset) {
      inputStream.mark(2);
    }
    int first = inputStream.read();
    int second = first < 0 ? -1 : inputStream.read();
    if (canReset) {
      inputStream.reset();
    }
    return first == 0x1f && second == 0x8b;
  }

  /**
   * The stand-in host keeps no cache of parsed messages, so there is nothing to drop.
   */
  public static void purgeMessageCache(String digest)
  {
  }

  /**
   * URL of a path on the public HTTP port of the server, named by the domain's public host name when it has one.
   */
  @NotNull
  public static String getPublicURLForDomain(@NotNull Server server, @Nullable Domain domain, @NotNull String path)
  {
    String host = domain == null ? null : domain.getPublicHostname();
    if (host == null || host.isEmpty()) {
      host = server.getName();
    }
    String port = System.getProperty("zal.http.port", "7070");
    // Always plain http, on the port of system property zal.http.port (7070 unless set); the
    // domain's public service protocol and port attributes, which the host's URL helper honours,
    // are ignored here.
    return "http://" + host + ":" + port + (path.startsWith("/") ? path : "/" + path);
  }

  /**
   * A time zone onset as the Windows SYSTEMTIME of a transition rule: year 0, month, day of week (0 = Sunday),
   * week of the month (5 = last) in the day field; no onset gives all zeros.
   */
  @NotNull
  public static WinSystemTime windowsSystemTimeFromSimpleOnset(@Nullable ICalendarTimezone.SimpleOnset onset)
  {
    if (onset == null) {
      return new WinSystemTime(0, 0, 0, 0, 0, 0, 0, 0);
    }
    int dayOfWeek = onset.getDayOfWeek() > 0 ? onset.getDayOfWeek() - 1 : 0;
    int week = onset.getWeek();
    int day;
    if (week < 0 || week > 5) {
      day = 5;
    } else if (week > 0) {
      day = week;
    } else {
      day = onset.getDayOfMonth() > 0 ? (onset.getDayOfMonth() + 6) / 7 : 0;
    }
    return new WinSystemTime(0, onset.getMonth(), dayOfWeek, day, onset.getHour(), onset.getMinute(), onset.getSecond(), 0);
  }

  /**
   * Adds a value under the key: the first stays a String, more make a String[].
   */
  public static void addToMultiMap(@NotNull Map<String, Object> map, @NotNull String key, @NotNull String value)
  {
    Object current = map.get(key);
    if (current == null)
    {
      map.put(key, value);
    }
    else if (current instanceof String[])
    {
      String[] values = Arrays.copyOf((String[]) current, ((String[]) current).length + 1);
      values[values.length - 1] = value;
      map.put(key, values);
    }
    else
    {
      map.put(key, new String[]{current.toString(), value});
    }
  }

  /**
   * Tag ids of an old-style tag bitmask: bit n is the tag with id 64 + n.
   */
  @NotNull
  public static List<String> bitmaskToTags(@Nullable Long bitmask)
  {
    List<String> tags = new ArrayList<String>();
    if (bitmask == null) {
      return tags;
    }
    for (int bit = 0; bit < 64; bit++)
    {
      if ((bitmask & (1L << bit)) != 0) {
        tags.add(String.valueOf(64 + bit));
      }
    }
    return tags;
  }

  /**
   * Copies the whole stream, closing either end as asked.
   */
  public static void copy(InputStream in, boolean closeIn, OutputStream out, boolean closeOut) throws IOException
  {
    try
    {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) >= 0) {
        out.write(buffer, 0, read);
      }
      out.flush();
    }
    finally
    {
      if (closeIn) {
        in.close();
      }
      if (closeOut) {
        out.close();
      }
    }
  }

  /**
   * Zimlets by ascending priority (attribute zimbraZimletPriority, a number); those without one come last.
   */
  @NotNull
  public static List<Zimlet> orderZimletsByPriority(@NotNull List<Zimlet> zimlets)
  {
    List<Zimlet> ordered = new ArrayList<Zimlet>(zimlets);
    Collections.sort(ordered, new Comparator<Zimlet>()
    {
      @Override
      public int compare(Zimlet a, Zimlet b)
      {
        return Long.compare(priorityOf(a), priorityOf(b));
      }
    });
    return ordered;
  }

  private static long priorityOf(Zimlet zimlet)
  {
    String priority = zimlet.getPriority();
    if (priority == null) {
      return Long.MAX_VALUE;
    }
    try
    {
      return Long.parseLong(priority.trim());
    }
    catch (NumberFormatException e)
    {
      return Long.MAX_VALUE;
    }
  }

  /**
   * Installs the zimlet of the file in the provisioning.
   */
  public static void deployZimlet(@NotNull Provisioning provisioning, @NotNull ZimletFile zimletFile)
  {
    provisioning.deployZimlet(zimletFile);
  }
}
