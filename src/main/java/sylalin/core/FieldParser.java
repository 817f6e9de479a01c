package sylalin.core;

import java.util.StringTokenizer;

/** Converts field values to and from strings. */
public class FieldParser {

  /**
   * Integers separated by white space and/or commas, optionally inside [ ]. An empty string gives
   * an empty array; a bad token throws NumberFormatException.
   */
  public static int[] parseIntArray(String s) {
    s = s.trim();
    if (s.startsWith("[") && s.endsWith("]")) {
      s = s.substring(1, s.length() - 1);
    }
    StringTokenizer st = new StringTokenizer(s, " \t\n\r\f,");
    int[] result = new int[st.countTokens()];
    for (int i = 0; i < result.length; i++) {
      result[i] = Integer.parseInt(st.nextToken());
    }
    return result;
  }

  /** Values joined by one space; null gives "". */
  public static String formatIntArray(int[] values) {
    StringBuffer sb = new StringBuffer();
    if (values != null) {
      for (int i = 0; i < values.length; i++) {
        if (i > 0) {
          sb.append(' ');
        }
        sb.append(values[i]);
      }
    }
    return sb.toString();
  }
}
