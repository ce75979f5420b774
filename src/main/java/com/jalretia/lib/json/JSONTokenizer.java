/*
 * Parses JSON text by recursive descent over one cursor, mPos, into the source string. readValue
 * looks at the next non-whitespace character and hands off to readObject, readArray, readString or
 * readLiteral. The object and array readers call readValue again for each member, so nesting depth
 * follows the text. Every reader starts with the cursor on its opening character (just past it for
 * strings) and leaves it just past the last character it used. Failures are JSONException messages
 * ending with the cursor position.
 */
package com.jalretia.lib.json;

import java.math.BigInteger;

/**
 * Reads JSON text into JSONObject, JSONArray, String, Boolean, Number and null values. Whole
 * numbers become Integer, Long or BigInteger by size; numbers with a fraction or exponent become
 * Double.
 */
class JSONTokenizer
{
  private final String mText;
  /**
   * Index of the next unread character; it only moves forward and may equal the text length at the
   * end.
   */
  private int          mPos;

  JSONTokenizer(String text)
  {
    if (text == null)
    {
      throw new JSONException("Null JSON text");
    }
    mText = text;
    mPos = 0;
  }

  /**
   * Reads the first complete value; any text after it is left unread.
   */
  Object readDocument()
  {
    return readValue();
  }

  private JSONException error(String message)
  {
    return new JSONException(message + " at character " + mPos);
  }

  private void skipWhitespace()
  {
    while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos)))
    {
      mPos++;
    }
  }

  /**
   * Consumes one character without skipping whitespace, so strings keep their spaces; running off
   * the end is a JSONException rather than an index exception.
   */
  private char next()
  {
    if (mPos >= mText.length())
    {
      throw error("Unexpected end of JSON text");
    }
    return mText.charAt(mPos++);
  }

  /**
   * Skips whitespace, then looks at a character without consuming it; callers advance mPos
   * themselves once they accept it.
   */
  private char peek()
  {
    skipWhitespace();
    if (mPos >= mText.length())
    {
      throw error("Unexpected end of JSON text");
    }
    return mText.charAt(mPos);
  }

  private Object readValue()
  {
    char c = peek();
    switch (c)
    {
      case '{':
        return readObject();
      case '[':
        return readArray();
      case '"':
        mPos++;
        return readString();
      default:
        return readLiteral();
    }
  }

  private JSONObject readObject()
  {
    JSONObject object = new JSONObject();
    mPos++; // '{'
    if (peek() == '}')
    {
      mPos++;
      return object;
    }
    while (true)
    {
      // After a comma a key must follow, so a trailing comma as in {"a":1,} fails here.
      if (peek() != '"')
      {
        throw error("Expected a quoted key");
      }
      mPos++;
      String key = readString();
      if (peek() != ':')
      {
        throw error("Expected ':' after key " + key);
      }
      mPos++;
      object.getPrivateMap().put(key, readValue());
      // The separator is consumed before it is checked, so after '}' the cursor is already past
      // the object, and an error position points one past the bad character.
      char c = peek();
      mPos++;
      if (c == '}')
      {
        return object;
      }
      if (c != ',')
      {
        throw error("Expected ',' or '}'");
      }
    }
  }

  private JSONArray readArray()
  {
    JSONArray array = new JSONArray();
    mPos++; // '['
    if (peek() == ']')
    {
      mPos++;
      return array;
    }
    while (true)
    {
      // A trailing comma as in [1,] reaches readLiteral on ']', which reads an empty token and
      // reports a missing value.
      array.add(readValue());
      char c = peek();
      mPos++;
      if (c == ']')
      {
        return array;
      }
      if (c != ',')
      {
        throw error("Expected ',' or ']'");
      }
    }
  }

  /**
   * Reads the rest of a string whose opening quote was already consumed.
   */
  private String readString()
  {
    StringBuilder sb = new StringBuilder();
    while (true)
    {
      char c = next();
      if (c == '"')
      {
        return sb.toString();
      }
      if (c != '\\')
      {
        sb.append(c);
        continue;
      }
      char e = next();
      switch (e)
      {
        case '"':
        case '\\':
        case '/':
          sb.append(e);
          break;
        case 'b':
          sb.append('\b');
          break;
        case 'f':
          sb.append('\f');
          break;
        case 'n':
          sb.append('\n');
          break;
        case 'r':
          sb.append('\r');
          break;
        case 't':
          sb.append('\t');
          break;
        case 'u':
          if (mPos + 4 > mText.length())
          {
            throw error("Truncated unicode escape");
          }
          try
          {
            sb.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
          }
          catch (NumberFormatException ex)
          {
            throw error("Invalid unicode escape");
          }
          mPos += 4;
          break;
        default:
          throw error("Invalid escape \\" + e);
      }
    }
  }

  private Object readLiteral()
  {
    int start = mPos;
    // A literal runs until whitespace, a structural character, a quote, slash, backslash or one of
    // ;=#, so in [12,true] the token is 12 and ends at the comma.
    while (mPos < mText.length() && ",:]}/\\\"[{;=#".indexOf(mText.charAt(mPos)) < 0
           && !Character.isWhitespace(mText.charAt(mPos)))
    {
      mPos++;
    }
    String token = mText.substring(start, mPos);
    if (token.isEmpty())
    {
      throw error("Missing value");
    }
    if (token.equals("true"))
    {
      return Boolean.TRUE;
    }
    if (token.equals("false"))
    {
      return Boolean.FALSE;
    }
    if (token.equals("null"))
    {
      return null;
    }
    char first = token.charAt(0);
    if ((first >= '0' && first <= '9') || first == '-')
    {
      try
      {
        // Any dot or exponent makes a Double, so 1e3 gives 1000.0 rather than an integer.
        if (token.indexOf('.') >= 0 || token.indexOf('e') >= 0 || token.indexOf('E') >= 0)
        {
          return Double.valueOf(token);
        }
        BigInteger big = new BigInteger(token);
        // bitLength leaves out the sign bit: 2147483647 and -2147483648 have 31 and stay Integer,
        // 2147483648 has 32 and becomes Long, and from 2^63 up the BigInteger itself is returned.
        if (big.bitLength() < 32)
        {
          return big.intValue();
        }
        if (big.bitLength() < 64)
        {
          return big.longValue();
        }
        return big;
      }
      catch (NumberFormatException ex)
      {
        throw error("Invalid number " + token);
      }
    }
    throw error("Invalid value " + token);
  }
}
