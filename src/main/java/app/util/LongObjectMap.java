/*
 * Keeps long keys in ascending order in keys[0..size), with each value at the same position, so
 * lookups binary-search through MediaUtils.binarySearchLong. A slot whose value is TOMBSTONE
 * counts as dead. put may reuse such a slot in place, and gc slides live entries down to close the
 * gaps and clears the garbage flag. When full, the arrays grow by copying into larger ones.
 */
package app.util;

import org.videolan.libvlc.RendererItem;

public final class LongObjectMap<E> implements Cloneable {

    /**
     * Shared marker for a dead slot, compared by identity, so no stored value can be mistaken for
     * it.
     */
    public static final Object TOMBSTONE = new Object();

    public long[] keys;

    public Object[] values;
    /**
     * True when tombstones may sit among the first size slots; put and toString compact only when
     * it is set.
     */
    public boolean garbage;
    /**
     * Used slots, tombstoned ones included until gc runs; slots at and past size are unused.
     */
    public int size;

    public LongObjectMap() {
        this.garbage = false;

        // Takes the first 2^i - 12 at or above 80: 4, 20 and 52 are too small, 116 fits, and 116 /
        // 8 gives 14 initial slots.
        int idealCapacity = 80;
        for (int i = 4; i < 32; i++) {
            int slotSize = (1 << i) - 12;
            if (idealCapacity <= slotSize) {
                idealCapacity = slotSize;
                break;
            }
        }

        int entries = idealCapacity / 8;
        this.keys = new long[entries];
        this.values = new Object[entries];
        this.size = 0;
    }

    public final void gc() {
        // writeIdx visits every slot while activeWriteIdx marks where the next live entry goes, so
        // relative order, and with it key sorting, survives compaction.
        int writeIdx = 0;
        int activeWriteIdx = 0;

        int currentSize = this.size;
        long[] currentKeys = this.keys;
        Object[] currentValues = this.values;

        while (writeIdx < currentSize) {
            Object value = currentValues[writeIdx];

            if (value != TOMBSTONE) {
                if (writeIdx != activeWriteIdx) {
                    currentKeys[activeWriteIdx] = currentKeys[writeIdx];
                    currentValues[activeWriteIdx] = value;
                    currentValues[writeIdx] = null;
                }
                activeWriteIdx++;
            }
            writeIdx++;
        }

        this.garbage = false;
        this.size = activeWriteIdx;
    }

    public final void put(long key, RendererItem value) {
        // A non-negative result is an existing key; otherwise its complement is the insertion
        // point that keeps keys sorted.
        int index = MediaUtils.binarySearchLong(this.keys, this.size, key);

        if (index >= 0) {
            this.values[index] = value;
            return;
        }

        index = ~index;

        // A tombstone at the insertion point can take the key without shifting, because the key
        // still lies between its neighbours.
        if (index < this.size && this.values[index] == TOMBSTONE) {
            this.keys[index] = key;
            this.values[index] = value;
            return;
        }

        // Compacting only when full can free room without growing; compaction moves entries, hence
        // the second search.
        if (this.garbage && this.size >= this.keys.length) {
            gc();
            index = ~MediaUtils.binarySearchLong(this.keys, this.size, key);
        }

        if (this.size >= this.keys.length) {
            // Same sizing as the constructor: at size 14 this needs 120, the first 2^i - 12 at or
            // above it is 244, giving 30 slots.
            int requiredCapacity = (this.size + 1) * 8;
            int slotSize = requiredCapacity;

            for (int i = 4; i < 32; i++) {
                int candidate = (1 << i) - 12;
                if (requiredCapacity <= candidate) {
                    slotSize = candidate;
                    break;
                }
            }

            int newCapacity = slotSize / 8;
            long[] newKeys = new long[newCapacity];
            Object[] newValues = new Object[newCapacity];

            System.arraycopy(this.keys, 0, newKeys, 0, this.keys.length);
            System.arraycopy(this.values, 0, newValues, 0, this.values.length);

            this.keys = newKeys;
            this.values = newValues;
        }

        // Shifts the tail one place right to open the slot at index; arraycopy handles the
        // overlapping ranges.
        int moveLen = this.size - index;
        if (moveLen != 0) {
            int src = index;
            int dest = index + 1;

            System.arraycopy(this.keys, src, this.keys, dest, moveLen);
            System.arraycopy(this.values, src, this.values, dest, this.size - index);
        }

        this.keys[index] = key;
        this.values[index] = value;
        this.size++;
    }

    @Override
    public final Object clone() {
        try {
            LongObjectMap<?> cloned = (LongObjectMap<?>) super.clone();
            // Fresh arrays keep later puts on either map from touching the other; the values
            // themselves stay shared.
            cloned.keys = this.keys.clone();
            cloned.values = this.values.clone();
            return cloned;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public final String toString() {
        // Compacts first so tombstones never reach the text.
        if (this.garbage) {
            gc();
        }

        if (this.size <= 0) {
            return "{}";
        }

        StringBuilder buffer = new StringBuilder(this.size * 28);
        buffer.append('{');

        for (int i = 0; i < this.size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }

            if (this.garbage) {
                gc();
            }

            buffer.append(this.keys[i]);
            buffer.append('=');

            if (this.garbage) {
                gc();
            }

            Object value = this.values[i];
            // A map that holds itself gets a placeholder, which stops endless recursion.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }

        buffer.append('}');
        return buffer.toString();
    }
}
