// Stand-in for Media3's ParsableByteArray, under its R8 name app.core.z_2: a byte array read as
// big-endian values from a moving position. R8 names: a data, E readUnsignedInt, I
// readUnsignedLongToLong, M reset(limit), n readInt, O setPosition.
package app.core;

public final class z_2 {
    public byte[] a;
    public int position;
    public int limit;

    public z_2(int limit) {
        this.a = new byte[limit];
        this.limit = limit;
    }

    // reset(limit): position 0, and a larger array when the current one is too small.
    public void M(int limit) {
        if (a.length < limit) a = new byte[limit];
        this.limit = limit;
        position = 0;
    }

    // setPosition
    public void O(int position) {
        if (position < 0 || position > limit) throw new IllegalArgumentException("position " + position + " limit " + limit);
        this.position = position;
    }

    // readInt
    public int n() {
        int value = ((a[position] & 0xFF) << 24) | ((a[position + 1] & 0xFF) << 16)
                | ((a[position + 2] & 0xFF) << 8) | (a[position + 3] & 0xFF);
        position += 4;
        return value;
    }

    // readUnsignedInt
    public long E() {
        return n() & 0xFFFFFFFFL;
    }

    // readUnsignedLongToLong: a 64-bit length that must fit in a signed long.
    public long I() {
        long value = (E() << 32) | E();
        if (value < 0) throw new IllegalStateException("Top bit not zero: " + value);
        return value;
    }
}
