package com.velrator.plingd.util2;

public class OrderedItem implements Comparable
{
  private int order;
  private String label;

  @Override
  public int compareTo(Object o)
  {
    return compareWith((OrderedItem) o);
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
  public int compareWith(OrderedItem other)
  {
    return this.order - other.order;
  }
}
