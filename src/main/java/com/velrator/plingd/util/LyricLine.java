/*
 * A lyric line, its order and label, ordered by order; LyricsTest fills both fields through Gson.
 */
package com.velrator.plingd.util;

public class LyricLine implements Comparable
{
  private int order;
  private String label;

  @Override
  public int compareTo(Object o)
  {
    // Any argument that is not a LyricLine fails this cast with a ClassCastException.
    return compareWith((LyricLine) o);
  }

  public int getOrder()
  {
    return order;
  }

  public String getLabel()
  {
    return label;
  }

  /**
   * Lower order sorts first: 3 against 5 gives -2.
   */
  public int compareWith(LyricLine other)
  {
    return this.order - other.order;
  }
}
