package base;

/** A set of integers in order, each element exactly once */


public final class OrderedIntSet {

  public final void clear() {
    values.clear();
  }
  
  /** the values */
  private DynamicArray values;

  /** construct */
  public OrderedIntSet() {
    values = new DynamicArray();
  }

  /** Copy constructor */
  public OrderedIntSet(OrderedIntSet t) {
    values = (DynamicArray) t.values.clone();
  }

  /** find insert location for a value, as in binary search */
  private int binarySearch(int value) {
    // Returns the index of value if present, else the index that keeps ascending order: in
    // [2,5,9], 5 gives 1, 6 gives 2, 10 gives 3.
    int low = 0;
    int high = this.size() - 1;

    while (low <= high) {
      int mid = (low + high) >> 1;
      int t = values.getInt(mid);
      if (t == value) {
        low = mid;
        break;
      } else if (t > value)
        high = mid - 1;
      else
        low = mid + 1;
    }
    return low;
  }

  /** insert an element into the set; returns true if it was already present */
  public final boolean add(int value) {
    boolean r = false;
    int loc = binarySearch(value);
    // Returns true when the value was already present, and only inserts when it was absent.
    if (loc < size() && get(loc) == value) r = true;
    else
      insertAt(loc, value);
    return r;
  }

  /**
   * insert a value at a particular location into the list
   * @param loc the location at which to insert it
   * @param value the value to insert
   */
  private void insertAt(int loc, int value) {
    values.insert(loc, new Integer(value));
  }

  /** pop a value from the set; throws if the set is empty */
  public final int first() {
    if (values.isEmpty()) throw new IndexOutOfBoundsException();
    return values.popInt();
  }

  /** check to see if two sets are exactly the same */
  public final boolean sameElementsAs(OrderedIntSet t) {
    // Comparing by index works because both sets are sorted and hold no duplicates.
    if (size() != t.size()) return false;
    for (int i = 0; i < size(); i++) {
      if (get(i) != t.get(i)) return false;
    }
    return true;

  }

  /** get the number of elements in the set */
  public final int size() {
    return values.size;
  }

  /** get a value in the set */
  public final int get(int loc) {
    return values.getInt(loc);
  }

  /** add a set of values */
  public final void addAll(OrderedIntSet t) {
    int i = 0;
    // Both sets are sorted, so i only moves forward. Values already present are skipped, and after
    // an insert i steps past the new element.
    for (int la = 0; la < t.size(); la++) {
      int n = t.get(la);
      while (i < size() && n > get(i)) i++;
      if (i == size() || n != get(i)) {
        insertAt(i, n);
        i++;
      }
    }
  }

  /**
   * tell if the set is empty
   */
  public final boolean isEmpty() {
    return size() == 0;
  }

  /**
   * see if this array contains a value; if so, return the position,
   * else null
   */
  public final Integer findValue(int value) {
    int x = binarySearch(value);
    // null means absent; otherwise the result is the value's index in ascending order.
    if (x < size() && get(x) == value) return new Integer(x);
    else
      return null;
  }

  /** get string rep */
  public final String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("OrdSet " + DynamicArray.intsToString(values.toIntArray()));
    return sb.toString();
  }


}
