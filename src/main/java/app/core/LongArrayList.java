package app.core;

import java.util.Arrays;

/**
 * Growable list of {@code long} values ({@code kind} 0), or a table of ten {@code int} values
 * whose set slots are marked in a bit mask ({@code kind} 1).
 */
public final class LongArrayList {

  /**
   * For kind 0, size counts elements. For kind 1, it is a bit mask where bit i is set when slot i
   * holds a value.
   */
  public int size;
  public final int kind;
  public Object array;

  public LongArrayList() {
    kind = 1;
    array = new int[10];
  }

 	public LongArrayList(int capacity){
 		kind = 0;
 		array = new long[capacity];
 	}

  public final void add(long element) {
    // add, addAll and get cast to long[], so they work only for kind 0.
    long[] values = (long[]) array;
    // Capacity doubles when full, for example 4 to 8.
    if (size == values.length) {
      array = Arrays.copyOf(values, size * 2);
    }
    ((long[]) array)[size++] = element;
  }

  public final void addAll(long[] elements) {
    int newSize = size + elements.length;
    long[] values = (long[]) array;
    if (newSize > values.length) {
      // Grows to at least newSize. Example: length 4, size 3, adding 6 gives max(8, 9) = 9.
      array = Arrays.copyOf(values, Math.max(values.length * 2, newSize));
    }
    System.arraycopy(elements, 0, (long[]) array, size, elements.length);
    size = newSize;
  }

  public final long get(int index) {
    if (index < 0 || index >= size) {
      throw new IndexOutOfBoundsException(
          ai.onnxruntime.a_2.j("Invalid index ", index, ", size is ").append(size).toString());
    }
    return ((long[]) array)[index];
  }

  /** Returns the value in slot 7 if that slot is set, else 65535. */
  public final int getSlotSevenOrDefault() {
    // 0x80 is bit 7, the set mark for slot 7.
    return (size & 0x80) != 0 ? ((int[]) array)[7] : 65535;
  }

  /** Stores {@code value} in slot {@code index} and marks the slot as set; other indexes are ignored. */
  public final void set(int index, int value) {
    if (index >= 0) {
      int[] values = (int[]) array;
      // Indexes of 10 or more are beyond the table and ignored.
      if (index < values.length) {
        size = 1 << index | size;
        values[index] = value;
      }
    }
  }

  /** Returns the element count, or the number of set slots. */
  public final int size() {
    switch (kind) {
      case 0:
        return size;
      default:
        // Counts the set bits. Example: mask 0b1010 marks slots 1 and 3, giving 2.
        return Integer.bitCount(size);
    }
  }
}
