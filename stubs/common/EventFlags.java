// Stand-in for Media3's FlagSet (androidx.media3.common.FlagSet): the set of event flags that were
// raised for one listener since it was last told, built with Builder.add.
package common;

import android.util.SparseBooleanArray;

public final class EventFlags {
    public final SparseBooleanArray flags;

    public EventFlags(SparseBooleanArray flags) {
        this.flags = flags;
    }

    public boolean contains(int flag) {
        return flags.get(flag);
    }

    public int size() {
        return flags.size();
    }

    /** The flag at index, in increasing order. */
    public int get(int index) {
        return flags.keyAt(index);
    }

    public static final class Builder {
        public final SparseBooleanArray flags = new SparseBooleanArray();
        public boolean built;

        public Builder add(int flag) {
            if (built) throw new IllegalStateException("Already built");
            flags.append(flag, true);
            return this;
        }

        public EventFlags build() {
            if (built) throw new IllegalStateException("Already built");
            built = true;
            return new EventFlags(flags);
        }
    }
}
