package base;

import java.lang.reflect.Array;

/**
 * <p>
 * A heap-allocated, growable array of Objects.
 * </p><p>
 * It can also be used as a stack of Objects or integers.
 * </p>
 *
 */
public final class DynamicArray implements Cloneable {

	/**
	 * Slots at or above size hold null; slots below size may also be null where set() skipped over
	 * them.
	 */
	private Object[] items;

	/**
	 * Stack of indices of freed items[] slots that may be reused.
	 */
	private int[] freeIndices;

	/**
	 * Highest+1 index of used items[] elements.
	 */
	public int size;

	/**
	 * Number of indices in freeIndices[].
	 */
	private int freeCount;

	/**
	 * Return a possibly new items[] array with capacity enough for
	 * <code>minimum</code> elements, copying the first <code>size</code>
	 * elements of <code>items[]</code>.
	 */
	private static Object[] ensureCapacity(final Object[] items,
			final int size, final int minimum) {
		Object[] val;
		int length;
		if (items != null) {
			length = items.length;
		} else {
			length = 0;
		}
		if (length < minimum) {

			// Grows to at least 20 slots, else double the requested minimum: a minimum of 5 gives
			// 20, a minimum of 21 gives 42.
			val = new Object[Math.max(20, minimum * 2)];
			// Only the first size slots can be non-null, so copying them is enough. When size is
			// 0, items may be null and is never touched.
			if (size > 0) {
				System.arraycopy(items, 0, val, 0, size);
			}
		} else {
			val = items;
		}
		return val;
	}

	/**
	 * Reallocate items[] as necessary to contain <code>addition</code>
	 * additional items at index <code>at</code>, shifting the elements above
	 * it up. Expand <code>size</code> accordingly. The new elements will be
	 * null until set.
	 *
	 * @param at
	 *            Index to insert at.
	 * @param addition
	 *            Count of elements to be added. If not positive, this is a
	 *            no-op.
	 */
	private void expand(final int at, final int addition) {
		if (addition > 0) {
			final int upper;
			// Counted before size changes. With size 5, at 2 and addition 1, the 3 elements at
			// 2..4 move up to 3..5.
			upper = size - at;
			items = ensureCapacity(items, size, size + addition);
			if (upper > 0) {
				// arraycopy handles the overlapping source and destination within the same array.
				System.arraycopy(items, at, items, at + addition, upper);
			}
			size += addition;
		}
	}

	/**
	 * <p>
	 * Insert an element into the middle of the array, and set it to the
	 * <code>element</code>.
	 * </p><p>
	 * If <code>at &lt; 0</code>, the element is appended.
	 * </p>
	 *
	 * @param at
	 *            Index to insert at, or negative to append.
	 * @param element
	 *            Object for the element, which must not be null.
	 */
	public final void insert(int at, final Object element) {
		if (at < 0) {
			at = size;
		}
		// An at beyond size copies nothing here, and set() then raises size to at + 1.
		expand(at, 1);
		set(at, element);
	}

	/**
	 * Return the Object at <code>at</code> as a String.
	 * Check this the same way as for {@link #get(int)}.
	 * Used for DynamicArray cases where it is known that
	 * all elements are Strings.
	 */
	public final String getString(final int at) {
		final String val;
		val = (String) get(at);
		return val;
	}

	/**
	 * Pop and return the last integer.
	 */
	public final int popInt() {
		final int val;
		val = ((Integer) pop()).intValue();
		return val;
	}

	/**
	 * Push an integer.
	 */
	public final void pushInt(final int element) {
		push(new Integer(element));
	}

	/**
	 * Push an Object.
	 */
	public final void push(final Object element) {
		add(element);
	}

	/**
	 * <p>
	 * Pop and return the last object in the list.
	 * </p><p>
	 * This method does not reset any capacity.
	 * </p>
	 *
	 * @return Object at the end of the array. See {@link #get get}.
	 */
	public final Object pop() {
		final Object val;
		Object[] items;
		final int at;
		// On an empty array at is -1, so this throws rather than returning null.
		at = size - 1;
		items = this.items;
		val = get(at);
		// Clears the slot so the array no longer keeps a reference to the popped object.
		items[at] = null;
		size = at;
		return val;
	}

	/**
	 * Return the last integer.
	 */
	public final int peekInt() {
		final int val;
		final Integer inte;
		inte = (Integer) peek();
		val = inte.intValue();
		return val;
	}

	/**
	 * Return the last object in the list.
	 *
	 * @see #get get
	 */
	private Object peek() {
		return get(size - 1);
	}

	/**
	 * Return whether, if an item is expected at index <code> i</code>, one is
	 * present. True iff <code>i</code> is in range and the element there is
	 * not null.
	 */
	public final boolean hasItemAt(final int i) {
		// The bounds test comes first, so getRaw is never reached with an out-of-range index or a
		// null items[] after clear().
		if (i < 0 || i >= size || getRaw(i) == null) {
			return false;
		}
		return true;
	}

	/**
	 * Append a new item to the set.
	 *
	 * @return Index of this element.
	 * @param element
	 *            Object for the item.
	 */
	public final int add(final Object element) {
		final int val;
		// The index is taken before set() raises size, so it is the new element's position.
		val = size;
		set(val, element);
		return val;
	}

	/**
	 * <p>
	 * Set the given element, already created.
	 * </p><p>
	 * Don't allow this to be given a null element.
	 * </p>
	 *
	 * @param at
	 *            Index, already vetted as non-negative.
	 * @param element
	 *            Element to set.
	 */
	public final void set(final int at, final Object element) {
		TextUtil.check(element != null);
		// Capacity of at + 1 lets set() write past size; any skipped slots stay null.
		items = ensureCapacity(items, size, at + 1);
		items[at] = element;
		// Size only ever grows here. Overwriting a slot below size leaves it unchanged.
		if (at >= size) {
			size = at + 1;
		}
	}

	/**
	 * Add a new Object to this set, using a location (index) from a previously
	 * freed element if possible.
	 *
	 * @param element Object to add, which must not be null.
	 * @return The index of the newly added element.
	 */
	public final int addReusingSlot(final Object element) {
		TextUtil.check(element != null);
		final int at;
		if (freeCount > 0) {
			// Freed indices are reused last-in first-out; without any, the element is appended.
			at = freeIndices[--freeCount];
		} else {
			at = size;
		}
		set(at, element);
		return at;
	}

	/**
	 * Add a new integer to the stack.
	 */
	public final int addInt(final int element) {
		final int val;
		val = add(new Integer(element));
		return val;
	}

	/**
	 * Set element <code>at</code> to an integer <code>element</code>.
	 * Check this the same way as for {@link #set(int, Object)}.
	 */
	public final void setInt(final int at, final int element) {
		set(at, new Integer(element));
	}

	/**
	 * Return the integer at <code>at</code>.
	 * Check this the same way as for {@link #get(int)}.
	 * Used for DynamicArray cases where it is known that
	 * all elements are Integers.
	 */
	public final int getInt(final int at) {
		final int val;
		final Integer inte;
		inte = (Integer) get(at);
		val = inte.intValue();
		return val;
	}

	/**
	 * Return flag whether this set is empty.
	 */
	public final boolean isEmpty() {
		if (size == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Clear to empty.
	 */
	public final void clear() {
		size = 0;
		// Dropping the arrays releases them. The next set() allocates a fresh 20-slot array.
		items = null;
		freeIndices = null;
		freeCount = 0;
	}

	/**
	 * Return element <code>at</code>, assuming it is really there. The check
	 * fails if the element is null.
	 *
	 * @param at
	 *            Index, already vetted as non-negative.
	 * @return The element.
	 */
	public final Object get(final int at) {
		final Object val;
		// The check runs only when the slot is null, so a present element costs one array read.
		if ((val = items[at]) == null) {
			TextUtil.checkWithMessage(val != null, "Attempt to get null item");
		}
		return val;
	}

	/**
	 * Return raw element <code>at</code>, whether or not it is really there.
	 *
	 * @param at
	 *            Index, already vetted as non-negative.
	 * @return The element, maybe null.
	 */
	public final Object getRaw(final int at) {
		return items[at];
	}

	/**
	 * Return an array of the items. They will be returned even if they're null,
	 * so the result array may contain nulls.
	 *
	 * @param ofClass
	 *            Class for the elements.
	 * @return Object[] array containing the elements. May be zero-length or
	 *         contain only null items.
	 */
	public final Object[] toArray(final Class ofClass) {
		final Object[] val;
		val = copyToArray(ofClass, false);
		return val;
	}

	/**
	 * Return an array of the items, optionally with null elements removed.
	 *
	 * @param resultClass
	 *            Class for the elements.
	 * @param removeNulls
	 *            Flag whether to remove null elements from the result array.
	 * @return Object[] array containing the elements. May be zero-length or
	 *         contain only null items if <code>removeNulls == false</code>.
	 */
	private Object[] copyToArray(final Class resultClass,
			final boolean removeNulls) {
		final Object val[];
		// Without null removal, the elements are copied straight from this array, nulls included.
		DynamicArray removed = this;
		if (removeNulls) {
			removed = new DynamicArray();
			for (int i = 0; i < size; i++) {
				if (hasItemAt(i)) {
					removed.add(get(i));
				}
			}
		}
		// Array.newInstance gives the result the runtime element type, so the String[] cast in
		// copyAsStrings succeeds.
		val = (Object[]) Array.newInstance(resultClass, removed.size);
		for (int i = 0; i < removed.size; i++) {
			// getRaw, because the source may still contain nulls when removeNulls is false.
			val[i] = removed.getRaw(i);
		}
		return val;
	}

	/**
	 * Return an array of {@link Object}s containing these items.
	 *
	 * @param removeNulls
	 *            Flag whether to remove null elements from the result array.
	 * @return Object[] array containing the elements. May be zero-length, or
	 *         contain only null items if <code>removeNulls == false</code>.
	 */
	public final Object[] toObjectArray(final boolean removeNulls) {
		return copyToArray(Object.class, removeNulls);
	}

	/**
	 * Return an array of Strings. Same rules as {@link #toArray}.
	 */
	private String[] copyAsStrings(final boolean removeNulls) {
		return (String[]) copyToArray(String.class, removeNulls);
	}

	/**
	 * Return an array of non-null Strings. For cases where the elements are all
	 * Strings. This is a special-case wrapper for copyAsStrings(), to get the
	 * proper return type; it forces <code>removeNulls</code> true.
	 */
	public final String[] toStringArray() {
		String val[];
		val = copyAsStrings(true);
		return val;
	}

	/**
	 * Returns a string representation of the object.
	 *
	 * @return a string representation of the object.
	 */
	public final String toString() {
		final String val;
		val = format(false);
		return val;
	}

	/**
	 * Return an attractive format for an <code>int</code> array, with enclosing
	 * brackets and leading spaces.
	 */
	public static String intsToString(final int[] eles) {
		final String val;
		final StringBuffer buf;
		// The ints {1, 2, 3} give " [1 2 3] ".
		buf = new StringBuffer(" [");
		for (int i = 0; i < eles.length; i++) {
			if (i != 0) {
				buf.append(' ');
			}
			buf.append(eles[i]);
		}
		buf.append("] ");
		val = buf.toString();
		return val;
	}

	/**
	 * Return an attractive format with enclosing brackets and leading spaces.
	 * The single-line form is cut short once it reaches about 60 characters.
	 *
	 * @param multiline
	 *            Flag whether to print long, with newlines separating elements.
	 */
	private String format(final boolean multiline) {
		final String disp;
		final StringBuffer buf;

		buf = new StringBuffer();
		if (multiline) {
			buf.append("DArray length=" + size + "\n");
		} else {
			buf.append("[");
		}
		for (int i = 0; i < size; ++i) {
			if (size == i) {
				break;
			}
			// The length is tested before each element is appended, so one long element can push
			// past 60. Stopping at i = 7 of 10 shows "(3 more)".
			if (!multiline && buf.length() >= 60) {
				buf.append(" ...");
				buf.append("(" + (size - i) + " more)");
				break;
			}
			if (!multiline) {
				buf.append(" ");
				buf.append(getRaw(i));
			} else {
				buf.append(getRaw(i));
				buf.append("\n");
			}
		}
		if (!multiline) {
			buf.append("] ");
		}
		disp = buf.toString();
		return disp;
	}

	/**
	 * Return the elements as integers. Every element must be an Integer.
	 *
	 * @return An int array containing these items. May be zero-length.
	 */
	public final int[] toIntArray() {
		final int val[];
		val = new int[size];
		for (int i = 0; i < size; i++) {
			// getInt fails on a null slot or a non-Integer element.
			val[i] = getInt(i);
		}
		return val;
	}

	/**
	 * Return a clone.
	 *
	 * @return Clone of this object, and its Objects but not their children.
	 */
	public final Object clone() {
		Object val;
		DynamicArray ndar;
		try {
			ndar = (DynamicArray) super.clone();
			if (items != null) {
				// The clone gets its own arrays, so adding to or popping from one does not change
				// the other. The elements themselves are shared.
				ndar.items = ndar.items.clone();
			}
			if (freeIndices != null) {
				ndar.freeIndices = ndar.freeIndices.clone();
			}
			val = ndar;
		} catch (final CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
		return val;
	}
}
