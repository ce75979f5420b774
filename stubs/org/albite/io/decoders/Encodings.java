// Stand-in for the charset decoder library the extension names: known charset alias families.
package org.albite.io.decoders;

/**
 * One row per charset: the first entry is the name java.nio.charset knows it by, the others are
 * spellings seen in mail headers. All lower case.
 */
public class Encodings
{
  public static final String[][] ALIASES = {
    {"utf-8", "utf8", "unicode-1-1-utf-8"},
    {"us-ascii", "ascii", "ansi_x3.4-1968", "iso646-us"},
    {"iso-8859-1", "iso8859-1", "iso_8859-1", "latin1", "latin-1", "cp819"},
    {"iso-8859-2", "iso8859-2", "iso_8859-2", "latin2", "latin-2"},
    {"iso-8859-5", "iso8859-5", "iso_8859-5", "cyrillic"},
    {"iso-8859-7", "iso8859-7", "iso_8859-7", "greek"},
    {"iso-8859-9", "iso8859-9", "iso_8859-9", "latin5", "latin-5"},
    {"iso-8859-15", "iso8859-15", "iso_8859-15", "latin9", "latin-9"},
    {"windows-1250", "cp1250", "x-cp1250", "win-1250"},
    {"windows-1251", "cp1251", "x-cp1251", "win-1251"},
    {"windows-1252", "cp1252", "x-cp1252", "win-1252", "x-ansi"},
    {"windows-1253", "cp1253", "x-cp1253", "win-1253"},
    {"windows-1254", "cp1254", "x-cp1254", "win-1254"},
    {"koi8-r", "koi8r", "koi8_r", "cskoi8r"},
    {"koi8-u", "koi8u", "koi8_u"},
    {"shift_jis", "shift-jis", "sjis", "x-sjis", "ms_kanji"},
    {"euc-jp", "eucjp", "x-euc-jp"},
    {"iso-2022-jp", "iso2022jp", "csiso2022jp"},
    {"euc-kr", "euckr", "ks_c_5601-1987", "ksc5601"},
    {"gb18030", "gb2312", "gbk", "x-gbk", "cp936", "euc-cn"},
    {"big5", "big-5", "cn-big5", "x-x-big5"},
    {"utf-16", "utf16", "ucs-2"}
  };
}
