package base;

/** Circular buffer of Objects */
public final class RingQueue implements Cloneable {

  /** Storage for queued elements; at least one slot is always kept free */
  private Object[] elements;
  private int head; /**< next element to dequeue */
  private int tail; /**< one past last element enqueued */


  /** Allocates the initial element array */
  public RingQueue() {
    final int INIT_CAPACITY = 20;
    elements = new Object[INIT_CAPACITY];
  }

  // --------------------------------------------------------------------------
  // ---------------------------------- Accessors -----------------------------
  // --------------------------------------------------------------------------

  /** Returns queue's contents as string */
  public final String toString() {
    StringBuffer sb = new StringBuffer();
    Object el;
    sb.append("[");
    for (int i = 0; i < size(); i++) {
      el = peekAt(i);
      if(i > 0) sb.append(' ');
      sb.append(el);
    }
    sb.append("]");
      return sb.toString();
    }

    /** Returns next element from queue without removing it */
  public final Object peek() {
    return peekAt(0);
  }

  /** Returns a copy of this queue */
  public final Object clone() {
    RingQueue result;
    try {
      result = (RingQueue) super.clone();
      // The array is copied but the elements are shared with the original.
      result.elements = result.elements.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
    return result;
  }


    // --------------------------------------------------------------------------
    // ----------------------------------- Methods ------------------------------
    // --------------------------------------------------------------------------

  /** Places element at back of queue */
  public final void enqueue( Object newElement )
  {
    insert(newElement,false);
  }

  /** Inserts new element at the back, or at the front if pushFront is set */
  public final void insert( Object value , boolean pushFront )
  {
    // Grows while one slot is still free, so tail never catches head and head == tail always means
    // empty; 20 slots hold at most 19 elements.
    if (freeSpace() <= 1)
      grow();
    if (!pushFront) {

      elements[tail++] = value;
      if (tail == elements.length)
        tail = 0;
      return;
    }
    // A front insert steps head back, wrapping from 0 to the last slot.
    head--;
    if (head < 0)
      head = elements.length - 1;
    elements[head] = value;
  }

  /** Returns number of elements in queue. */
  public final int size() {
    int sz = tail - head;
    // e.g. 20 slots, head 18, tail 2: 2 - 18 + 20 = 4 elements.
    if (tail < head)
      sz += elements.length;
    return sz;
  }

  /** Returns number of free elements */
  private int freeSpace() {
    return elements.length - size();
  }

  /** Dequeues front element from list */
  public final Object dequeue() {
    if (size() == 0)
      throw new Error("pop of empty queue");
    Object result = elements[head];
    head++;
    if (head == elements.length)
      head = 0;
    return result;
  }

  /** Returns the i'th element without removing it */
  public final Object peekAt(int index) {
    // Index 0 is the next element to dequeue.
    if (index >= size())
      throw new Error("peek past end of queue");
    return elements[toIndex(index)];
  }

  /** Returns a string at a certain position */
  public final String getString(int index) { return (String) peekAt(index); }

  
  /** Converts queue position int index to actual position in array */
  private int toIndex(int index)
  {
    index += head;
    if (index >= elements.length)
      index -= elements.length;
    return index;
  }

  /** Allocates more elements */
  private void grow() {
    final int FACTOR = 2; // factor to grow the arrays by
    int newElsLen = elements.length * FACTOR;
    Object[] newElements = new Object[newElsLen];

    // Copies in queue order from index 0, so the doubled array holds the elements unwrapped.
    int t = 0;
    int s = head;
    while (s != tail) {
      newElements[t] = elements[s];
      s++;
      if (s == elements.length)
        s = 0;
      t++;
    }
    head = 0;
    tail = t;

    elements = newElements;
  }

  /** Dequeues the front element as an int */
  public final int dequeueInt() { return ((Integer) dequeue()).intValue(); }

  /** Enqueues an int at the back, or at the front if insertFront is set */
  public final void enqueueInt(int value, boolean insertFront) { insert(new Integer(value), insertFront); }

  /** Dequeues the front element as a string */
  public final String dequeueString() {
    return (String) dequeue();
  }

  /** True if the ring is empty */
  public final boolean isEmpty() { if(size() == 0) return true; else return false;}


}
